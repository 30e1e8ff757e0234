// Stand-in for the browser's Java plug-in that hosts the applet; no current JDK ships such a host.
// It does the host's part and no more: reads the page's applet tag and params, gives java11ui.j11ui
// an AppletStub and AppletContext, and calls init() and start() in a Frame. Run it with Java's
// single-file launcher:
//   java -cp target/classes stubs/AppletViewer.java site/index.html
//   java -cp target/classes stubs/AppletViewer.java http://localhost:8000/index.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
	URL page;
	Hashtable params = new Hashtable();

	public static void main(String[] args) throws Exception
	{
		AppletViewer host = new AppletViewer();
		host.page = args[0].startsWith("http:") ? new URL(args[0]) : new File(args[0]).toURI().toURL();
		InputStream in = host.page.openStream();
		String html = new String(in.readAllBytes());
		in.close();
		Matcher tag = Pattern.compile("(?is)<applet([^>]*)>(.*?)</applet>").matcher(html);
		tag.find();
		Matcher param = Pattern.compile("(?is)<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").matcher(tag.group(2));
		while (param.find())
			host.params.put(param.group(1), param.group(2));

		final Applet applet = new java11ui.j11ui();
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(attribute(tag.group(1), "width"), attribute(tag.group(1), "height")));
		Frame frame = new Frame(host.page.toString());
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.validate();
		applet.start();
	}

	static int attribute(String attributes, String name)
	{
		Matcher m = Pattern.compile("(?i)" + name + "=\"?(\\d+)").matcher(attributes);
		return m.find() ? Integer.parseInt(m.group(1)) : 400;
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return page; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return (String) params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	// AppletContext
	public void showStatus(String status) { System.out.println("showStatus " + status); }
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
	public void showDocument(URL url) {}
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return Collections.emptyEnumeration(); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return Collections.emptyIterator(); }
}
