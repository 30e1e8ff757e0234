package java11ui;

// internal data class: a product line of a catalog file, whose id is its link
public class dcfastproduct {
	public String  url;
	public String  longName;

	public dcfastproduct(String url, String longName)
	{
	    this.url      = url;
	    this.longName = longName;
	}
  }
