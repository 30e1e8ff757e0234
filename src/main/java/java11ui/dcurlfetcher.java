package java11ui;

public class  dcurlfetcher extends Thread {

  /**
   * The thread starts itself as soon as it is constructed.
   */
  public dcurlfetcher(dctreecanvas canvas, dcfastcategory cat, String catalogURL)
    {
	this.canvas      = canvas;
        this.catalogURL  = catalogURL;
        this.cat         = cat;
	start();
    }
  public void run()
  {
     dcfastcategory newCat=null;
     String catText;
     catText = canvas.hostApplet.getURLText(catalogURL);	
     int row=-1;
      
    // An empty or 1-character response leaves the Loading row in place and only repaints.
    if( catText.length() > 1 ) { 
     newCat = new dcfastcategory(cat.IDName,cat.name,catText,cat.level);
		 // The lookup and the row edits run under the canvas lock so they don't interleave with
		 // the other row edits. A view chosen meanwhile has removed cat, so row is -1 and the
		 // new tree is left alone.
		 synchronized (this.canvas) {
				row=canvas.getRowNumberOf(cat);
				if (row == -1) return;
				canvas.setRowObject(row,newCat);
				// Replaces the Loading placeholder at row+1 with the loaded child rows.
				canvas.deleteRow(row+1);
				canvas.addRows(newCat.rows,row+1);
				for( int i=0;i<newCat.entries.size();i++)
					{
						canvas.setRowObject(row+1+i,newCat.entries.elementAt(i));
					}	
			   }	
    } 
    canvas.doUpdate(true);
    }

  private dctreecanvas canvas = null;
  private dcfastcategory cat  = null;
  private String catalogURL = "";
}
