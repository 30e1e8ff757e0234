package java11ui;

import static org.junit.Assert.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// Runs j11ui as its host would: a showing Frame, a stub and context, then init() and start().
public class j11uiTest {
	Frame frame;
	Vector statuses = new Vector(), documents = new Vector();

	j11ui start(String page, String... params) throws Exception
	{
		final Hashtable values = new Hashtable();
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		final URL base = page.startsWith("http:") ? new URL(page) : new File(page).toURI().toURL();
		InvocationHandler host = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String name = m.getName();
				if (name.equals("getDocumentBase")) return base;
				if (name.equals("getParameter")) return values.get(args[0]);
				if (name.equals("getAppletContext")) return proxy;
				if (name.equals("getImage")) return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
				if (name.equals("showStatus")) statuses.addElement(args[0]);
				if (name.equals("showDocument")) documents.addElement(args[0] + " " + args[1]);
				return null;
			}
		};
		j11ui applet = new j11ui();
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { AppletStub.class, AppletContext.class }, host));
		close();
		frame = new Frame();
		frame.add(applet);
		frame.setSize(400, 400);
		frame.setVisible(true);
		applet.init();
		applet.validate();
		applet.start();
		return applet;
	}

	@After
	public void close()
	{
		if (frame != null) frame.dispose();
	}

	// The visible rows as "<level> <text>", joined by "|", read through the canvas's own YToRow.
	static String visible(j11ui applet)
	{
		synchronized (applet.canvas) {
			String rows = "";
			for (int i, k = 0; (i = applet.canvas.YToRow(16 * k + 10)) != -1; k++) {
				dctreerow row = applet.canvas.getRow(i);
				rows += (k > 0 ? "|" : "") + row.level + " " + row.text;
			}
			return rows;
		}
	}

	// The rows load on other threads: polls for at most 10 seconds.
	static String waitFor(j11ui applet, String expected) throws InterruptedException
	{
		String rows = "";
		for (int i = 0; i < 100; i++) {
			try {
				if ((rows = visible(applet)).equals(expected)) break;
			} catch (ArrayIndexOutOfBoundsException whileLoading) {}
			Thread.sleep(100);
		}
		return rows;
	}

	static final String SITE = "site/index.html";
	static final String ALL = "0 Tools|0 Pumps|0 Getting started guide";

	@Test
	public void startShowsTheViewsAndTheFirstView() throws Exception
	{
		j11ui applet = start(SITE, "catalogLocation", "catalog/", "pathToRoot", ".");
		assertEquals(ALL, waitFor(applet, ALL));
		assertEquals(2, applet.views.getItemCount());
		assertEquals("All products", applet.views.getSelectedItem());
		assertEquals("New and updated", applet.views.getItem(1));
	}
}
