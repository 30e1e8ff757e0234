/*
 * Holds one line of the tree: its folder and open state, indent level, text, link and the object
 * behind it, plus widths cached when it is drawn. The constructor strips the "NEW; " and "(U)"
 * markers out of the text and sets flags for them.
 */
package java11ui;

// internal data class
public class dctreerow {
	public boolean isAVirgin; // row that has never been clicked on...
	public boolean isFolder;
	public boolean isNew;
        public boolean isUpdated;
	public boolean isOpen;
	public String  text;
	public String  rowURL;
	public int level;
        public int length;
        public int textLength;
	public int openCount = 0;
	public Object object=null;
	


	public dctreerow(boolean isFolder,boolean isOpen, String url, String text, int level)
	{
	    this.isFolder = isFolder;
	    this.isOpen  = isOpen;
	    this.text = text;
	    this.rowURL    = url;
	    this.level = level;
            length=0;
            textLength=-1;
	    isAVirgin = true;
	    // A marker at index 0 or 1 is not counted: "ab NEW; Widget" gives the text "ab Widget" and
	    // sets isNew.
	    int len = this.text.indexOf("NEW; ");
       	    this.isNew  = len>1 ;
	    if( isNew ) {	
		    this.text = this.text.substring(0,len) + this.text.substring(len+5);
	    }
             
            this.isUpdated = this.text.endsWith("(U)");
	    if(this.isUpdated) {
	      // "Widget (U)" becomes "Widget ", keeping the trailing space.
	      this.text = this.text.substring(0,this.text.lastIndexOf("(U)"));
	    }
 	}
         public dctreerow(boolean isFolder,boolean isOpen, String url,
           String text, Object object, int level) {
             this(isFolder,isOpen,url,text,level);
           this.object=object;
         }
	public String toString() {
		return Integer.toString(level)+" "+(isFolder?"Folder":"Plain " )+ " "+text; 			
	}
  }
