/*
 * Drives the applet end to end through its host interfaces. start answers as both AppletStub and
 * AppletContext, records status texts and shown documents, puts the applet in a showing Frame,
 * runs init and start, then waits for its kicker thread. Helpers read the visible rows through the
 * canvas's row lookup, press rows by y position, pick views through the list's own listener, and
 * paint the canvas into an image to sample colors. The tests cover the first view, view switching,
 * lazy folder loading with error rows, collapsing, product links, hover status and loading over
 * HTTP.
 */
package java11ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Runs j11ui as its host would: a showing Frame, a stub and context, then init() and start().
public class j11uiTest {
	/**
	 * The Frame holding the current applet; start disposes the previous one, so a test may call
	 * start twice.
	 */
	Frame frame;
	/**
	 * Arguments of showStatus and showDocument, in the order the host proxy received them.
	 */
	Vector statuses = new Vector(), documents = new Vector();
	/**
	 * Synthetic event time; it only grows, so each press carries a later timestamp than the one
	 * before.
	 */
	long when = 0;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * params are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException; a page
	 * starting with "http:" is used as a URL, any other is taken as a file path.
	 */
	j11ui start(String page, String... params) throws Exception
	{
		final Hashtable values = new Hashtable();
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		final URL base = page.startsWith("http:") ? new URL(page) : new File(page).toURI().toURL();
		// One handler answers every method of both interfaces; methods it does not name return
		// null, and showStatus and showDocument also return null after recording their arguments.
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
		// The proxy implements both interfaces, so getAppletContext can return the same proxy and
		// context calls reach this handler too.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { AppletStub.class, AppletContext.class }, host));
		close();
		frame = new Frame();
		frame.add(applet);
		frame.setSize(400, 400);
		// The frame is visible before init, so the status component's isShowing reflects only the
		// hideStatus parameter.
		frame.setVisible(true);
		applet.init();
		applet.validate();
		applet.start();
		// Waits at most 10 seconds; if the kicker is still running, the test goes on regardless.
		applet.kicker.join(10000);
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
		// Holding the canvas lock keeps loader threads from changing rows while they are read.
		synchronized (applet.canvas) {
			String rows = "";
			// Visible row k is read at y = 16k + 10, for example k = 2 gives y = 42; the loop
			// stops at the first y that YToRow maps to -1.
			for (int i, k = 0; (i = applet.canvas.YToRow(16 * k + 10)) != -1; k++) {
				dctreerow row = applet.canvas.getRow(i);
				rows += (k > 0 ? "|" : "") + row.level + " " + row.text;
			}
			return rows;
		}
	}

	// A folder's rows load on another thread: polls for at most 10 seconds.
	static String waitFor(j11ui applet, String expected) throws InterruptedException
	{
		// Up to 100 polls 100 ms apart; the last reading is returned even if it never matched, so
		// the caller's assertEquals shows what was actually seen.
		for (int i = 0; i < 100 && !visible(applet).equals(expected); i++)
			Thread.sleep(100);
		return visible(applet);
	}

	// Writes ("<file name>", "<text>") pairs into the temporary folder and returns its page's path.
	String site(String... files) throws Exception
	{
		// The page file itself is not written; its path only becomes the document base passed to
		// start.
		for (int i = 0; i < files.length; i += 2)
			Files.writeString(new File(folder.getRoot(), files[i]).toPath(), files[i + 1]);
		return new File(folder.getRoot(), "index.html").getPath();
	}

	// Presses visible row k a second after the last press, so the double-click guard lets it by.
	void press(j11ui applet, int k)
	{
		when += 1000;
		// mousePressed is called directly rather than through the event queue, so the press takes
		// effect before this returns; y matches the rows that visible reads.
		applet.canvas.mousePressed(new MouseEvent(applet.canvas, MouseEvent.MOUSE_PRESSED, when, 0, 30, 16 * k + 10, 1, false));
	}

	void choose(j11ui applet, int index)
	{
		// Choice.select fires no ItemEvent, so the first item listener is called by hand with the
		// newly selected item.
		applet.views.select(index);
		applet.views.getItemListeners()[0].itemStateChanged(new ItemEvent(applet.views,
			ItemEvent.ITEM_STATE_CHANGED, applet.views.getSelectedItem(), ItemEvent.SELECTED));
	}

	// The color that the canvas draws at (x, y).
	static int pixel(j11ui applet, int x, int y)
	{
		// Only a 200×200 area is painted; the mask drops the alpha byte so results compare as
		// 0xRRGGBB.
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		applet.canvas.drawTheDamnThing(image.getGraphics());
		return image.getRGB(x, y) & 0xffffff;
	}

	static final String SITE = "site/index.html";
	/**
	 * Expected visible rows, level then text: the first view, the second view, and the first view
	 * with Tools open.
	 */
	static final String ALL = "0 Tools|0 Pumps|0 Getting started guide";
	static final String NEW = "0 Drill cordless|0 Garden pump";
	static final String TOOLS = "0 Tools|1 Hand tools|1 Drill cordless|1 Saw|0 Pumps|0 Getting started guide";

	@Test
	public void startShowsTheViewsAndTheFirstView() throws Exception
	{
		j11ui applet = start(SITE, "catalogLocation", "catalog/",
			"bgColor", "FFFF00", "fgColor", "00FF00", "triangleColor", "FF0000");
		assertEquals(ALL, visible(applet));
		assertEquals(2, applet.views.getItemCount());
		assertEquals("All products", applet.views.getSelectedItem());
		assertEquals("New and updated", applet.views.getItem(1));
		assertTrue(applet.status.isShowing());
		assertEquals(new Color(0xFFFF00), applet.getBackground());
		assertEquals(new Color(0x00FF00), applet.getForeground());
		// Point (7, 11) falls in the first row's band, so red here shows triangleColor was
		// applied.
		assertEquals(0xFF0000, pixel(applet, 7, 11));	// inside the first folder's triangle

		// hideStatus takes effect even with an empty value.
		applet = start(SITE, "catalogLocation", "catalog/", "hideStatus", "");
		assertEquals(ALL, visible(applet));
		assertTrue(!applet.status.isShowing());
	}

	@Test
	public void firstViewPicksAViewByNameInAnyCaseElseTheDefault() throws Exception
	{
		j11ui applet = start(SITE, "catalogLocation", "catalog/", "firstView", "NEW AND updated");
		assertEquals(NEW, visible(applet));
		assertEquals(1, applet.views.getSelectedIndex());

		applet = start(SITE, "catalogLocation", "catalog/", "firstView", "No such view");
		assertEquals(ALL, visible(applet));
	}

	@Test
	public void choosingAViewReplacesTheTreeUnlessItsFileCannotBeRead() throws Exception
	{
		j11ui applet = start(SITE, "catalogLocation", "catalog/");
		choose(applet, 1);
		assertEquals(NEW, visible(applet));

		// missing.mar names a view whose file does not exist, so choosing it leaves the old tree
		// "0 A" in place.
		applet = start(site("views.mar", "all00001.mar All\nmissing.mar Missing\n", "all00001.mar", "0 a.html A\n"),
			"catalogLocation", "");
		choose(applet, 1);
		assertEquals("0 A", visible(applet));

		// Holding the canvas lock keeps Tools' rows from landing until the view has been chosen.
		final Vector failures = new Vector();
		// Collects failures from any thread, such as the fetcher, so the test can require that
		// none occurred.
		Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.addElement(failure));
		applet = start(SITE, "catalogLocation", "catalog/");
		// Tools is pressed and the view switched while this thread holds the lock, so Tools'
		// children can only arrive after the switch; they must neither show up nor throw.
		synchronized (applet.canvas) {
			press(applet, 0);
			choose(applet, 1);
		}
		// Waits for every fetcher thread to finish before checking the tree.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof dcurlfetcher) thread.join(10000);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(NEW, visible(applet));
		assertEquals("[]", failures.toString());
	}

	@Test
	public void openingAFolderLoadsItsChildrenOnceOrShowsOneErrorRow() throws Exception
	{
		// sub.mar has a child, gone.mar does not exist yet, and short.mar holds a line the loader
		// rejects.
		j11ui applet = start(site("views.mar", "all00001.mar All\n", "all00001.mar", "1 sub Sub\n1 gone Gone\n1 short Short\n",
			"sub.mar", "0 b.html B\n", "short.mar", "0 a b\n"), "catalogLocation", "");
		press(applet, 0);
		assertEquals("0 Sub|1 B|0 Gone|0 Short", waitFor(applet, "0 Sub|1 B|0 Gone|0 Short"));
		// With sub.mar deleted, closing and reopening Sub still shows B, so the children from the
		// first load are reused and not fetched again.
		new File(folder.getRoot(), "sub.mar").delete();
		press(applet, 0);
		press(applet, 0);
		assertEquals("0 Sub|1 B|0 Gone|0 Short", visible(applet));

		// Each folder that fails to load shows one error row, listed here at level 2.
		String error = "2 ERROR: data is corrupt!", failed = "0 Sub|1 B|0 Gone|" + error + "|0 Short|" + error;
		press(applet, 2);
		// Gone's error row pushes Short from row 3 down to row 4.
		press(applet, 4);
		assertEquals(failed, visible(applet));
		// Closing and reopening a failed folder adds no second error row.
		press(applet, 2);
		press(applet, 2);
		assertEquals(failed, visible(applet));
		// Once gone.mar exists, reopening Gone loads C in place of its error row, while Short
		// keeps its error.
		site("gone.mar", "0 c.html C\n");
		press(applet, 2);
		press(applet, 2);
		assertEquals("0 Sub|1 B|0 Gone|1 C|0 Short|" + error, waitFor(applet, "0 Sub|1 B|0 Gone|1 C|0 Short|" + error));
	}

	@Test
	public void closingAFolderOrCollapsingHidesItsChildren() throws Exception
	{
		j11ui applet = start(SITE, "catalogLocation", "catalog/");
		press(applet, 0);
		waitFor(applet, TOOLS);
		// With Tools open, row 1 is Hand tools.
		press(applet, 1);
		String open = "0 Tools|1 Hand tools|2 Hammer|2 Wrench|1 Drill cordless|1 Saw|0 Pumps|0 Getting started guide";
		assertEquals(open, waitFor(applet, open));
		press(applet, 0);
		assertEquals(ALL, visible(applet));
		// Reopening Tools brings back Hand tools still open.
		press(applet, 0);
		assertEquals(open, visible(applet));
		// After collapse, reopening Tools shows Hand tools closed again.
		applet.collapse.getActionListeners()[0].actionPerformed(
			new ActionEvent(applet.collapse, ActionEvent.ACTION_PERFORMED, applet.collapse.getLabel()));
		assertEquals(ALL, visible(applet));
		press(applet, 0);
		assertEquals(TOOLS, visible(applet));
	}

	@Test
	public void pressingAProductSelectsItAndShowsItsDocument() throws Exception
	{
		j11ui applet = start(SITE, "catalogLocation", "catalog/", "pathToRoot", ".");
		String base = new File("site").toURI().toURL().toString();
		// Row 2 spans y 32 to 47, so (18, 40) lies on the left edge of its selection box once
		// selected.
		assertEquals(0xFFFFFF, pixel(applet, 18, 40));
		press(applet, 2);
		assertEquals(0x000000, pixel(applet, 18, 40));	// the left edge of the selection box
		press(applet, 0);
		waitFor(applet, TOOLS);
		press(applet, 2);
		// With Tools open, rows 2 and 3 are Drill cordless and Saw, which adds their documents
		// after the guide's from the first press.
		press(applet, 3);
		assertEquals("[" + base + "./docs/guide.html info, " + base + "catalog/drill.html info, "
			+ "http://localhost:8000/docs/saw.html _blank]", documents.toString());
	}

	@Test
	public void hoveringShowsTheRowLabelOncePerRow() throws Exception
	{
		j11ui applet = start(SITE, "catalogLocation", "catalog/");
		// Samples every 6 pixels, several times per row, yet each label is recorded once; y values
		// below the last row add nothing.
		for (int y = 2; y < 200; y += 6)
			applet.canvas.mouseMoved(new MouseEvent(applet.canvas, MouseEvent.MOUSE_MOVED, 0, 0, 30, y, 0, false));
		assertEquals("[Tools, Pumps, Getting started guide]", statuses.toString());
	}

	/**
	 * A count of zero makes await return at once until a test replaces the latch.
	 */
	CountDownLatch gate = new CountDownLatch(0);	// the test server holds all00001.mar back until it opens

	@Test
	public void overHttpTheImagesAndTheFirstViewLoad() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request gets its own thread, so a request held at the gate does not block the
		// others.
		server.setExecutor(command -> new Thread(command).start());
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().endsWith("all00001.mar"))
					try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
				// Files are served from the working directory's site folder by request path.
				byte[] body = Files.readAllBytes(new File("site", exchange.getRequestURI().getPath()).toPath());
				exchange.sendResponseHeaders(200, 0);	// chunked, with no Content-Length
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			j11ui applet = start("http://127.0.0.1:" + server.getAddress().getPort() + "/index.html",
				"catalogLocation", "catalog/", "folder", "images/folder.gif", "page", "images/page.gif");
			assertEquals(ALL, visible(applet));
			assertNotNull(applet.canvas.folder);
			assertNotNull(applet.canvas.page);

			// A view chosen while the first view still loads, after a stop and a start, stays.
			applet.stop();
			gate = new CountDownLatch(1);
			applet.start();
			Thread loader = applet.kicker;
			choose(applet, 1);
			gate.countDown();
			loader.join(10000);
			assertEquals(NEW, visible(applet));
		} finally {
			server.stop(0);
		}
	}
}
