/*
 * Shows a collapsible table of contents as an applet, built from catalog files fetched relative to
 * the page's directory. init reads the applet parameters, fetches views.mar to fill a view
 * selector, lays out the action and status strip above a scrolling tree canvas, and queues the
 * icon images. start clears the canvas and launches run on a loader thread, which waits for the
 * images, picks the first view, then fetches and parses it and fills the canvas. Choosing a view
 * reloads the rows on the event thread. Row edits lock on the canvas, and the loader writes rows
 * only while kicker still holds its own thread.
 */
package java11ui;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// -------------------------------------------------------------------------
public class j11ui
    extends    Applet
    implements Runnable
{
	int	lastRow		    =	-1;
	/**
	 * True unless a hideStatus parameter is present, whatever its value; it decides both the north
	 * grid's row count and whether the status strip is added.
	 */
	boolean	showStatus	=	true;

	Button		collapse	=	null;
	Choice   views = null;
	/**
	 * Icons handed to the canvas by run; each stays null without its parameter, on a file base, or
	 * when its load fails.
	 */
	Image		folder		=	null, page	=	null;
	/**
	 * Created only for a non-file base, with the folder under ID 0 and the page under ID 1, so run
	 * can wait on each separately.
	 */
	MediaTracker	tracker		=	null;
	dcfastcategory	catalog		=	null;
	Label		status		=	null;
	ScrollPane	tree		=	null;
	dctreecanvas	canvas		=	null;
	Panel	northPanel		= null;
	Panel actions = null;
	Panel	statusPanel	=	null;
	Panel	viewsPanel	=	null;	// strip holding the views selector

	/**
	 * Joined to baseURL and a file name with no separator added, so a directory value needs its
	 * trailing slash.
	 */
	String	catalogLocation	=	null;
	String	documentBase	=	null;
	String pathToRoot = null;

	/**
	 * Written by start, stop and the view listener, read by the loader thread; volatile so the
	 * loader's checks see a cleared value.
	 */
	volatile Thread	kicker	=	null;
	URL theURL = null;
	URL baseURL = null;

	/**
	 * Maps each view name to its mar file, filled from views.mar; a repeated name keeps the later
	 * file.
	 */
	Hashtable marFiles = new Hashtable(11);
	/**
	 * View names in file order, added in the same loop as the Choice items, so an index here is
	 * also a Choice index.
	 */
	Vector viewsList = new Vector();

	//-----------------------------------------------------------------------
	public String getAppletInfo ()
	{
		return "The developerWorks Toolbox subscription Catalog (Java Version)\n";
	}

	//===========================================================================================
	public String getURLText (String candidate)
	{
		// Returns the whole body with each carriage return turned into a space, or "" on any
		// failure, since theData is only assigned after a full read.
		String	 theData	= "";
		byte[]	 dataBuffer;
		int	      contentLength;

		DataInputStream	 theInputStream	= null;
		// This just fetches.
		try
		{
			URLConnection connection	= (new URL(candidate)).openConnection();
			connection.connect();
			theInputStream	=
				new DataInputStream(connection.getInputStream());
			contentLength =	connection.getContentLength();
			// An unknown length (-1) or zero reads the body to its end.
			if (contentLength < 1)
			{
				System.out.println("Could not query size of file " + 		
					candidate + ".  Reading to the end");
				dataBuffer =	theInputStream.readAllBytes();
			}
			else
			{
				dataBuffer =	new byte[contentLength];
				theInputStream.readFully( dataBuffer );
			}
			// Replacing rather than removing the carriage return leaves a trailing space on each
			// line of a CRLF file.
			theData	   = (new String(dataBuffer)).replace('\r',' ') ;
		}
		catch ( MalformedURLException	 theMalformedURLException )	
	 	{  System.out.println("" + theMalformedURLException);	theData	=	"";  }
		catch ( EOFException theEndOfFileException )	
	 	{  System.out.println("" + theEndOfFileException);	}
		catch (	IOException theIOException )	
	 	{  System.out.println("" + theIOException);	theData	=	"";  }
		finally
		{
			// Closing in finally releases the stream on every path; a failing close is ignored.
			try { if (theInputStream != null) theInputStream.close(); }
			catch (	IOException theIOException )	{}
		}
		return theData;
	}

	//===========================================================================================
	public void init ()
	{
		showStatus	=   getParameter("hideStatus") == null;
		pathToRoot	=   getParameter("pathToRoot");

		String bgColor = getParameter ( "bgColor" );
		String fgColor = getParameter ( "fgColor" );
		// Colors are hexadecimal RGB, so "ff0000" gives 0xFF0000, red.
		if ( bgColor != null )
			setBackground ( new Color(Integer.parseInt(bgColor,16)) );
		if ( fgColor != null )
			setForeground ( new Color(Integer.parseInt(fgColor,16)) );

		String docBase	=   getDocumentBase().toString();
		String basePath	=   docBase.substring(0,docBase.lastIndexOf("/")+1);
		try
		{
			baseURL	    =	new URL(basePath);
		}
		catch (	MalformedURLException theMalformedURLException )	
                {  System.out.println("" + theMalformedURLException);  }

		catalogLocation	=   getParameter("catalogLocation");


		setLayout (new BorderLayout());
		northPanel		= new Panel();
		// Two rows when the status strip is shown, otherwise one.
		northPanel.setLayout (new GridLayout(1+(showStatus?1:0),1));
		actions = new Panel();
		
		// An empty result, from a missing file or a failed fetch, gives no selector and a one-row
		// action panel.
		String marviews	=   getURLText(baseURL.toString() + catalogLocation + "views.mar");
			if( marviews.length() >=1 )	{
			  actions.setLayout(new GridLayout(3,1));

				// each line: "<mar file> <view name>"
				StringTokenizer st	= new StringTokenizer( marviews, "\n" );
				views = new Choice();
				while ( st.hasMoreTokens() )
				{
				  String line = st.nextToken();
				  StringTokenizer tokens = new StringTokenizer( line );
				  // A blank line, such as a lone space left by a \r, names no view.
				  if ( !tokens.hasMoreTokens() ) continue;
				  String marFile = tokens.nextToken();
				  // The view name is the rest of the line after the file name and one separator,
				  // so "a.mar Sales Reports" gives "Sales Reports".
				  String viewName = line.substring( marFile.length()+1 );
				  marFiles.put( viewName, marFile );
				  views.addItem( viewName );
				  viewsList.addElement( viewName );
				}
				viewsPanel	= new Panel();
				viewsPanel.setLayout (new BorderLayout());
				viewsPanel.add("West", new Label(" Views:", Label.LEFT));
				viewsPanel.add("Center", views);
				actions.add (viewsPanel);

				views.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// Maps the selected name back to its mar file.
						String viewid = (String) marFiles.get( views.getSelectedItem() );
						String viewurl = baseURL.toString()+catalogLocation+viewid;

						String newDocBuffer = getURLText(viewurl);
						// A failed fetch returns "", so the current tree is kept rather than
						// cleared.
						// The rows are replaced under the canvas lock, as dcurlfetcher and run edit them.
						if (newDocBuffer.length() > 1) synchronized (canvas)
						{
							// A load of the first view still running leaves the rows to this view.
							kicker = null;
							canvas.deleteAllRows(); 
							dctreerow row = new dctreerow(false, false, newDocBuffer, "Loading Catalog...", 0);
							canvas.addRow(row, 0);
							// The parsed catalog supplies rows and entries with matching indexes,
							// which the loop below relies on.
							catalog	=   new dcfastcategory("devcon",viewid, newDocBuffer,0);
							canvas.deleteRow( 0 );
							canvas.addRows(catalog.rows,0);
							// Row i receives element i of catalog.entries, its subcategory data.
							for ( int i = 0; i < catalog.entries.size(); i++ )
								canvas.setRowObject( i, catalog.entries.elementAt(i) );
							canvas.doUpdate(true);
						}
					}
				});
			}   else	{actions.setLayout(new GridLayout(1,1));}

		collapse	=   new Button(	"Collapse categories" );
		actions.add (collapse);
		collapse.addActionListener( new ActionListener() 
		{
			public void	actionPerformed( ActionEvent e )
			{
				// Takes no canvas lock here, unlike the other row edits.
				canvas.collapseAll();
				canvas.doUpdate(true);
			}
		});

		actions.add (new Label( "Table of contents", Label.CENTER ));
		northPanel.add(actions);

		statusPanel	=   new Panel();
		statusPanel.setLayout (new BorderLayout());
		statusPanel.add("West", new Label( "Status:", Label.LEFT ));
		status		=   new Label("Initializing...");
		status.setSize(240,15);
		statusPanel.add("Center", status);
		if (showStatus) northPanel.add(statusPanel);

		add("North", northPanel);

		tree	=   new	ScrollPane();
		// The view listener and start both use canvas, so init must run before either.
		canvas	=   new dctreecanvas(this);
		tree.add (canvas);
		add("Center", tree);

		String tricolor = getParameter("triangleColor");
		if ( tricolor == null )
			canvas.setTriangleColor( Color.blue );
		else
			canvas.setTriangleColor( new Color(Integer.parseInt(tricolor,16)) );

		// run tests the same file prefix on baseURL before touching tracker, which stays null for
		// a file base.
		if	(!basePath.startsWith("file"))
		{
			String	 folderSrc	   = getParameter("folder");
			String	 pageSrc	   = getParameter("page");
			tracker	=   new	MediaTracker(this);
			if (folderSrc !=	null)
			{
				folder =	getImage(baseURL,	folderSrc);
				tracker.addImage (folder,0);
			}
			if (pageSrc   !=	null)
			{
				page   =	getImage(baseURL,	pageSrc);
				tracker.addImage (page,1);
			}
		}
	}

	//===========================================================================================
	// This is the loader thread.
	// It loads the images and the catalog while keeping the UI responsive.
	//
	public void run ()
	{
		dctreerow	row	=	null;
		if (!baseURL.toString().startsWith("file"))
		{
			try
			{
				// Waiting here blocks only the loader thread; an interruption is logged and the
				// error check still runs.
				tracker.waitForID (0);
			}
			catch (InterruptedException	e)
			{
				System.out.println(""+e);
			}
			// A failed image is dropped so the canvas receives null rather than a broken image.
			if (tracker.isErrorID(0))
			{
				folder		=   null;
			}
			try
			{
				tracker.waitForID (1);
			}
			catch (InterruptedException	e)
			{
				System.out.println(""+e);
			}
			if (tracker.isErrorID(1))
			{
				page	=   null;
			}
		}
		canvas.folder	=   folder;
		canvas.page		=   page;

		String firstView = getParameter("firstView");
		String viewid;

		if (firstView != null)	
		{
			System.out.println( "Alternate first view selected." );
			boolean found = false;
			int index;
			// Matching is case-insensitive; the found index selects both the mar file and the
			// Choice item, since both lists share order.
			for (index =	0;	index<viewsList.size();	index++)
			{
				String viewName = (String) viewsList.elementAt( index );
				if ( viewName.equalsIgnoreCase(firstView) )
				{
					found = true;
					break;
				}
			}
			if ( found == false )	{ // use default
				// A first view that matches no name falls back to the fixed default catalog file.
				viewid = "all00001.mar";
				System.out.println( " (bogus first view ignored)" );
			}   else {
				viewid = (String) marFiles.get( viewsList.elementAt( index ) );
				views.select ( index );
			}

		}
		else {
			viewid = "all00001.mar";
		}

		//----------
		String viewurl = baseURL.toString()+catalogLocation+viewid;

		row	   =   new dctreerow(false, false, viewurl, "Loading Catalog...", 0);
		// A stop, or a view chosen meanwhile, clears kicker: this load then leaves the rows alone.
		synchronized (canvas)
		{
			// Checking and adding in one locked block means a view switch cannot slip between the
			// check and the write.
			if (kicker != Thread.currentThread()) return;
			canvas.addRow(row, 0);
		}

		// Fetching and parsing run outside the lock, so a view switch is not held up by the
		// network.
		String newDocBuffer = getURLText(viewurl);
		catalog	=   new	dcfastcategory("devcon",viewid, newDocBuffer,0);
		synchronized (canvas)
		{
			// Checked again because a view chosen during the fetch may already have replaced the
			// rows.
			if (kicker != Thread.currentThread()) return;
			canvas.deleteRow(0);
			canvas.addRows(catalog.rows,0);
			// This loop adds the arrays we created for subcategories into
			// the row objects.
			for	(int i=0;   i<catalog.entries.size(); i++)	{canvas.setRowObject (i, catalog.entries.elementAt(i));}
		}
		canvas.doUpdate(true);
	}

	//===========================================================================================
	public void start	()
	{
		// After stop has cleared kicker, the next start reloads from scratch.
		if (kicker == null)
		{
			synchronized (canvas) { canvas.deleteAllRows(); }
			// kicker is assigned before the thread starts, so the new thread's first check finds
			// itself.
			kicker = (new Thread(this));
			kicker.start();
		}
	}
	public void stop ()
	{
		// Clearing kicker makes a running load leave the rows alone. The next start clears the rows
		// and begins a fresh load.
		if (kicker != null)
		{
			// The thread is not interrupted; it finishes its fetch, and its later checks then
			// return without touching the rows.
			kicker = null;
		}
	}
}
