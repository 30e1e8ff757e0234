/*
 * Shows a collapsible tree as a flat, ordered list of dctreerow objects, where each row whose
 * level is deeper than a closed folder above it is hidden. YToRow, doUpdate and drawTheDamnThing
 * each walk the list with the same folding rule, so a row's on-screen band, the canvas size and
 * the drawing stay in step. doUpdate measures the visible rows, resizes the off-screen buffer and
 * the canvas, and draws into the buffer that paint copies to the screen. A press on a folder opens
 * or closes it; the first open of an uncached category adds a "Loading..." row, which a
 * dcurlfetcher thread later replaces with the category's rows.
 */
package java11ui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

class dctreecanvas extends Canvas  implements MouseListener, MouseMotionListener{
    public j11ui hostApplet = null;
    /**
     * Starting size of the first off-screen buffer in doUpdate, and again the fallback size when
     * neither the measured size nor the viewport gives one.
     */
    private int height = 1972;
    private int width = 821;
    /**
     * -1 means no row, as in YToRow, so the first hovered row always counts as a change.
     */
    private int oldRowNumber=-1;
    /**
     * Index into rowList of the boxed row, or -1 for none; every insert and delete shifts it so
     * that it keeps pointing at the same row.
     */
    private int selectedRow=-1;
    private int fontHeight=12;
    private int verticalSpace = 16;
    private int indent = 15;
    private int leftMargin = 5;

    private int topMargin = 0;	// offset points...
    private int maxVertical = 0;
    private int maxHorizontal = 0;
    private int treeWidth = 0;
    private int treeHeight = 0;

    private int longestString = -1;	
    private int rowsVisible = 0;	// rows visible...
    private int oldWidth = -1;		
    private int oldHeight = -1;		
    private long lastButtonPushedWhen = 0;
    /**
     * Milliseconds within which a later press is ignored by mousePressed.
     */
    private long doubleClickDelay = 500;
    private Color backgroundColor = new Color(0xffffff);																									
    private Color newTextColor = new Color(0xff0000);
    private Color updatedTextColor = new Color(0xff0000);
    private Color normalTextColor = new Color(0x000000);
    private Color beenThereTextColor = new Color(0x000000);
    private Color boxColor = new Color(0x000000);
    private Color triColor = Color.blue;
    private FontMetrics fontMetrics=null;
    private Font font=null;
    private Image buffer=null;
    public Image folder=null,page=null;
    private String fontFace = "Helvetica";
    private Vector rowList = new Vector();

    public dctreecanvas(j11ui hostApplet) 
   {
      this.hostApplet = hostApplet;
      addMouseListener(this);
      addMouseMotionListener(this);
    }
  /**
   * Each visible row takes a band of verticalSpace pixels from the top, so with 16 pixels, y = 20
   * falls in the second visible row. The returned value is that row's index in rowList, not its
   * visible position, and it is -1 below the last visible row.
   */
  public int YToRow(int y) 
   {
       int rowBottom = 0, collapsedLevel=0;
       boolean foldedIn=false;
       y += topMargin;
       for(int i=0;i<rowList.size();i++) 
         {
           dctreerow row = getRow(i);
           if(foldedIn&&row.level>collapsedLevel) {
               continue;
           }
           if(row.isFolder) {
               if(foldedIn= (!row.isOpen)) {
                   collapsedLevel = row.level;
               }
            }          
           rowBottom=rowBottom+verticalSpace;
            if(rowBottom>y) {
                return i;
            }
        }
       return -1;
 }
   /**
    * The selection index moves up by one when the insert lands at or above it, so that the same
    * row stays boxed.
    */
   public void addRow(dctreerow row, int pos) 
   {
       rowList.insertElementAt(row, pos);
       if (selectedRow >= pos) {
           selectedRow++;	
       }
       doUpdate(true);
    }
   public void addRows(dctreerow[] row, int pos) 
   {
       for(int i=0;i<row.length;i++) {
           rowList.insertElementAt(row[i], pos+i);
       }
       if (selectedRow >= pos) {
           selectedRow+=row.length;	
       }
       doUpdate(true);
    }
   /**
    * Only a "Loading..." or "ERROR..." placeholder, matched case-insensitively, is removed; any
    * other row at rowNum stays.
    */
   public void clearMessageRow(int rowNum)
    {
       synchronized(this) {
           dctreerow row = getRow(rowNum);	
           if (row.text.toUpperCase().startsWith("ERROR")
               ||row.text.toUpperCase().startsWith("LOADING"))  {
               deleteRow(rowNum);
            }
      }
       doUpdate(true);
       validate();
   }
   public void collapseAll(){
       
       
       for(int i=0;i<rowList.size();i++) {
           getRow(i).isOpen=false;
       }
       doUpdate(true);
   }
   public void deleteAllRows(){	rowList.removeAllElements();
       selectedRow=-1;
   doUpdate(true);
    }
   public void deleteRow(int pos){
       rowList.removeElementAt(pos);
       // A deleted selected row leaves no row selected.
       if (selectedRow > pos){
           selectedRow--;		
           }
       else if (selectedRow == pos) selectedRow=-1;
       doUpdate(true);
   }
   /**
    * Removes num consecutive rows. Each removal at pos pulls the next row down into pos. A selected
    * row among them leaves no row selected.
    */
   public void deleteRows(int pos,int num){
       for(int i=0;i<num;i++){
           rowList.removeElementAt(pos);
       }
       if (selectedRow >= pos+num){
           selectedRow-=num;	
       }
       else if (selectedRow >= pos) selectedRow=-1;
       doUpdate(true);
   }
   /**
    * Draws each row at least once before it is measured, because drawTheDamnThing sets the
    * row.length values that set the canvas width here. A row added since the last drawing still
    * has length 0 and does not widen the canvas.
    */
   public void doUpdate(boolean doPaint){
       if (buffer==null)
          { buffer = hostApplet.createImage(width,height);
            
          }
        
       if(fontMetrics==null)
         { font = new Font(fontFace, Font.PLAIN, fontHeight);
   
           fontMetrics =  hostApplet.getFontMetrics(font);
           // The first time the font is set up, one pass onto the screen graphics fills in each
           // row's textLength and length before the widths below are read.
           Graphics g = getGraphics();
           drawTheDamnThing( g );
           g.dispose();
         }	
      
       
       // Counts the visible rows and finds the widest, skipping the rows folded inside a closed
       // folder, as YToRow and drawTheDamnThing do.
       boolean foldedIn=false;
       int collapsedLevel=0;
       longestString = 0;
       rowsVisible = 0;
       for(int i=0;i<rowList.size();i++)  {
           dctreerow row = getRow(i);
           if(foldedIn&&row.level>collapsedLevel) continue;
           rowsVisible++;
           if(row.length>longestString) { 
         
               longestString = row.length;
              }
           if(row.isFolder){
               if(row.isOpen) {
                   foldedIn=false;
               } else {
                   foldedIn=true;
                   collapsedLevel = row.level;
                }
           }  
        }
       width = longestString;
       // Leaves one spare row plus half a row of space: 3 visible rows give (3+1)*16+8 = 72
       // pixels.
       height = (rowsVisible+1)*verticalSpace+verticalSpace/2;  
      
       
       
       if( buffer==null || width!=oldWidth || height!=oldHeight ) 
          {
  
            // An empty list, or rows not yet measured, give 0 here, so the size falls back to the
            // host tree's viewport, or to the starting defaults.
            if( width <=0 || height <=0 )
              {
                  Dimension d = hostApplet.tree.getViewportSize();
                  width  =  (d.width  > 0 ) ? d.width : 821;
                  height =  (d.height > 0 ) ? d.height : 1972;
              }		
		
            if( buffer!= null ) buffer.flush();
                buffer = hostApplet.createImage(width,height);
        
            // Clears the on-screen area of the old size, so that a smaller tree leaves no stale
            // rows behind it.
            if( oldWidth > 0 && oldHeight > 0 )
              {
                  Graphics g = getGraphics();	  
                  g.setColor(backgroundColor);
                  g.fillRect(0,0,oldWidth,oldHeight);
                  g.dispose();
              }
        }
       oldHeight=height;
       oldWidth=width;
       
        // Resizing the canvas and laying out the host tree again lets the surrounding view follow
        // the new size.
        setSize(width,height);
        hostApplet.tree.doLayout();
        Graphics offgc = buffer.getGraphics();
        drawTheDamnThing(offgc);
        offgc.dispose();
        if (doPaint){
            repaint();
       }		
   }
   /**
    * Draws every visible row on its own baseline, starting at verticalSpace and moving down by
    * verticalSpace for each row. As a side effect it stores each row's measured text width and
    * total width.
    */
   public void drawTheDamnThing(Graphics offgc) 
   {
        int xPos,textLength;
        xPos=0;
        offgc.setFont(font);
        offgc.setColor(backgroundColor);
        offgc.fillRect(0,0,width,height);
        int baseY = verticalSpace;
        boolean foldedIn=false;
        int collapsedLevel=0;
        for(int i=0;i<rowList.size();i++){
            dctreerow row = getRow(i);
            if(foldedIn&&row.level>collapsedLevel) continue;
            // Each level indents by 15 pixels past the 5-pixel margin: a level 2 row starts at x =
            // 35.
            xPos = row.level*indent+leftMargin;
            
            if( !row.isFolder ) 
              { if( page!=null)
                  offgc.drawImage(page,xPos,baseY-11,this);		
		}else{
                  offgc.setColor(triColor);
                  Polygon poly = new Polygon();	 
		  // An open folder gets a downward-pointing triangle and a closed one a right-pointing
		  // triangle; only a closed folder starts hiding the deeper rows that follow it.
		  if(row.isOpen) 
                       {
			 foldedIn = false;
			 poly.addPoint(xPos,baseY-9);
			 poly.addPoint(xPos+4,baseY-1);
			 poly.addPoint(xPos+8,baseY-9);
                       } else {
			 foldedIn = true;
			 collapsedLevel = row.level;
			 poly.addPoint(xPos,baseY-9);
			 poly.addPoint(xPos,baseY-1);
			 poly.addPoint(xPos+8,baseY-5);		
                       }
                 offgc.fillPolygon(poly);
                 if( folder!=null)	
                        offgc.drawImage(folder,xPos+10,baseY-11,this);
              }
            
            textLength = 0;
            if(row.isNew ) {
           
 		 offgc.setColor(newTextColor);
		 offgc.drawString("NEW ",xPos + indent,baseY);
		textLength = textLength + fontMetrics.stringWidth("NEW ");
            } else {
                if ((row.isUpdated) ) {
                    offgc.setColor(updatedTextColor);
                    offgc.drawString("UPDATED ",xPos + indent,baseY);
                    textLength = textLength +fontMetrics.stringWidth("UPDATED ");	
                }
          }
            
           offgc.setColor(row.isAVirgin?normalTextColor:beenThereTextColor);
           
           offgc.drawString(row.text,xPos + textLength + indent , baseY);
           // The width is measured once, including any "NEW " or "UPDATED " prefix, and then
           // reused in later drawings.
           if (row.textLength < 0 ) {
               row.textLength = textLength+fontMetrics.stringWidth(row.text);
           }		
          // The box runs from 13 pixels above the baseline to 3 pixels below it, which matches the
          // y-4 shift used when hit-testing presses.
          if( selectedRow==i)  
             {   offgc.setColor(boxColor);
                 offgc.drawRect(xPos + indent - 2,
                 baseY - verticalSpace + 3, row.textLength + 4,
                 verticalSpace );
              }
           
            // Total width covers the text plus the indent: at level 1, a 100-pixel text gives 100
            // + 3*15 = 145, and the widest such value sets the canvas width.
            row.length = row.textLength + (row.level + 2)*indent;
            baseY=baseY+verticalSpace;
                   
             
	}		
   }
   public dctreerow getRow(int i) 
    {
      return (dctreerow)rowList.elementAt(i);
    }
    public String getRowLabel(int pos)
    {
      return ((dctreerow) rowList.elementAt(pos)).text; 
    }
    /**
     * Matches by identity, not equals, and returns the first matching row, or -1 when no row holds
     * obj.
     */
    public int getRowNumberOf(Object obj)
    {
         int ans=-1;      
         for(int i=0;i<rowList.size();i++)
           {  
             if (  ((dctreerow)rowList.elementAt(i)).object ==obj ) {
                   ans=i;
                   break;
              }
           }	
          return ans;	
    }   
    
    public void mouseClicked(MouseEvent e) {}
    public void mouseDragged(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) 
    {
      int y; 
      int rowNum;
        
      y = e.getY();
      rowNum = YToRow(y);
      // The status bar changes only when the pointer moves onto a different row, not on every
      // movement within one row.
      if (rowNum != -1 && rowNum != oldRowNumber) {
            oldRowNumber = rowNum;		
            String str = getRowLabel(rowNum);	
            hostApplet.getAppletContext().showStatus(str);
      }
    }   
    // Runs under the canvas lock, like every other row edit, so a dcurlfetcher's rows don't land
    // between this press's lookup and its edits.
    public synchronized void mousePressed(MouseEvent e)
    {
	int y;
	int  rowNum;
	boolean newWindow = false;
        
        y = e.getY();

	
        // Shifting the press up 4 pixels lines the hit bands up with the drawn selection box, so
        // the first row covers y below 20.
        rowNum = YToRow(y-4);
	if (rowNum== -1){
		return;
              
        }
	// A press within doubleClickDelay of the last accepted press is dropped entirely; only
	// accepted presses reset the timer.
	if(lastButtonPushedWhen!=0&&Math.abs(e.getWhen()-lastButtonPushedWhen)<doubleClickDelay) return;
	lastButtonPushedWhen = e.getWhen();
	dctreerow aRow = getRow(rowNum);
	aRow.isAVirgin = false;
	if(!aRow.isFolder ) {
		selectedRow= rowNum;
		doUpdate(true);
                String surl = aRow.rowURL;
                 if( surl!=null ) 
                    {
                      URL url;
                      try {
                                    // A URL starting with "/" is resolved against the path to the
                                    // root, one starting with "http:" is used as it is, and any
                                    // other is resolved against the catalog location.
                                    if( surl.startsWith("/"))
                                             url = new URL(hostApplet.baseURL.toString()+
                                                  hostApplet.pathToRoot+surl);
                                    else {
                                           if( surl.startsWith("http:"))
                                              {
                                                  newWindow = true;
                                                url = new URL(surl);
                                              } else {		    		
                                             url = new URL(hostApplet.baseURL.toString()+
                                                        hostApplet.catalogLocation+surl);  }    
                                    }
                        
				    // Absolute "http:" links open in a new window; all other links go to the frame
				    // named "info".
				    if( newWindow )
						hostApplet.getAppletContext().showDocument(url,"_blank");
				    else
						hostApplet.getAppletContext().showDocument(url,"info");
			} catch( MalformedURLException mue){System.out.println(mue);}
		   }
		
	      } else {
	         if( aRow.isOpen ) 
                     {
			aRow.isOpen = false;
			rowList.setElementAt(aRow,rowNum);
		        doUpdate(true);
                      } else {		
                                // A category already in the cache, or a row with no category
                                // behind it, only reopens, because its child rows are already in
                                // the list.
                                dcfastcategory cat = (dcfastcategory)aRow.object;	
				if( cat==null || cat.isInCache)
					{}
				else {
					String catText;
					String catURL = hostApplet.baseURL.toString()+
							hostApplet.catalogLocation+cat.IDName+".mar";
					// This fetch only decides between the placeholder rows below; the dcurlfetcher
					// fetches the same URL again for the actual content.
					catText = hostApplet.getURLText(catURL);
					int numRows = rowList.size();
					  
					// On a second or later open, a placeholder left beneath the row by an earlier
					// open is removed first.
					aRow.openCount++;
					if(aRow.openCount>1){			
							synchronized(this) {		
								clearMessageRow(rowNum+1);
							}
                                        }					
					// Text of more than 5 characters after trimming counts as data. The
					// "Loading..." row sits right under the folder, where dcurlfetcher deletes it
					// and inserts the category's rows.
					if( catText.trim().length() > 5 ) { 
				     addRow(new dctreerow(false,false,null,"Loading...",cat.level+1),rowNum+1);					
					new dcurlfetcher(this,cat, catURL);
					  } else {
                                             addRow(new dctreerow(false,false,null,"ERROR: data is corrupt!",cat.level+1),rowNum+1);
					     doUpdate(true);					  
				         }
				}
			    aRow.isOpen = true;
			    rowList.setElementAt(aRow,rowNum);
			    doUpdate(true);
			}
		    }
        }
   public void mouseReleased(MouseEvent e) {}

   public void paint(Graphics g)
   {  
     // Until doUpdate first creates the buffer, rows are drawn straight onto the screen.
     if (this.buffer == null) {
          drawTheDamnThing(g);
        }	
     else {
           g.drawImage(this.buffer,0,0,this);
         }
   }
   
   
     public void setRowObject(int pos, Object obj){
     getRow(pos).object=obj;
     } 
    public void setTriangleColor(Color c){
        triColor=c;
    }
  
   
    
   /**
    * Skips the default background clear and only copies the buffer, which covers the whole canvas.
    */
   public void update(Graphics g) 
   {
   
       paint(g);
   
   }


 }
