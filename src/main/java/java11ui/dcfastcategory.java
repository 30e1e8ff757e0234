package java11ui;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * Category class for the tree view. 
 */
final class dcfastcategory {
  
  /**
   * Placeholder for a child category that is not loaded yet: entries stays empty, rows stays null,
   * isInCache is false and it is not counted in numCategories.
   */
  public dcfastcategory(String IDName, String name, int level) {
 
    this.level  = level;
    this.name   = name;
    this.IDName = IDName;
    isInCache   = false;   

    entries     = new Vector();
  }

 
 /**
  * Builds a loaded category from catalog text, one entry per line, and a matching closed tree row
  * for each entry.
  */
 public dcfastcategory(String IDName, String name, String catText, int level) {
 
    this.level      = level;
    this.name       = name;
    this.IDName     = IDName;
    this.categoryNum = ++numCategories;   // keep track of the total number of categories in the heap...
    
    StringTokenizer  lines    = new StringTokenizer(catText,"\n");


    entries     = new Vector();

    String  line;
    String  treeRowID;
    String  treeRowText;
    String  treeRowType;
    dcfastproduct prod;
    dcfastcategory cat;

    // each line is "<type> <id> <text>", type "0" meaning a product
    while ( lines.hasMoreTokens() ) {      
     
     line         = lines.nextToken();
     StringTokenizer tokens  = new StringTokenizer(line);    
     // A blank line, such as a lone space left by a \r, holds no entry.
     if ( !tokens.hasMoreTokens() ) continue;
     treeRowType  = tokens.nextToken();
     treeRowID    = tokens.nextToken();
     // Switching the delimiter to "\n" returns the rest of the line, so the text may contain
     // spaces. For example, "0 p12 Blue widget" gives type "0", id "p12" and text "Blue widget". A
     // line with fewer than three tokens throws NoSuchElementException.
     treeRowText  = tokens.nextToken("\n").trim();
     

     if( treeRowType.compareTo("0")==0 ) {                 //product line...

              prod        = new dcfastproduct(treeRowID,treeRowText);
             entries.addElement(prod);
           // products is shared by every category, so a repeated id replaces the earlier product.
           products.put(treeRowID,prod);
     } else {                                                  // category line
              // Child categories stay placeholders until their folder is opened.
              cat       = new dcfastcategory(treeRowID,treeRowText,this.level+1);    
          entries.addElement(cat);
     }
    }   

    // now that we have loaded in the categories and products, go through and create the tree row objects
    rows =  new dctreerow[entries.size()];

    boolean isFolder;
    String  fullName;
    String  linkName;

    // rows[i] must describe entry i, because dcurlfetcher attaches entries to rows by that
    // index.
    for (int i = 0; i < entries.size(); i++) {
     isFolder = entries.elementAt(i) instanceof dcfastcategory ;
     fullName = "";
     linkName = " ";

     if( isFolder) {
          fullName = ((dcfastcategory)entries.elementAt(i)).name;
     } else {
          prod     = (dcfastproduct)entries.elementAt(i);
          fullName = prod.longName;
          linkName = prod.url;
     }
     rows[i]  = new dctreerow(isFolder,false,linkName,fullName,this.level);
    }

  // Marks the category as loaded so opening its folder again does not refetch it.
  isInCache = true;

 }



 public String toString() {
       return this.name + " " + IDName + "(" + entries.size() + ")";
 }

 static final public Hashtable products = new Hashtable(1021);
 static public int numCategories = 0;
 public int  categoryNum = 0;
 public Vector entries=null;
 public String name="";
 public String IDName="";
 public int level=0;
 public dctreerow rows[]=null;
 public boolean isInCache=false;
}
