/*
 * Checks two rules that the catalog tree rests on. A category built from catalog text turns each
 * line into a product or an unloaded sub-category, each with one closed row. A tree row strips its
 * NEW; and (U) markers from the text and records them as flags.
 */
package java11ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The row rules that the tree rests on.
public class dcfastcategoryTest {
	@Test
	public void linesBecomeProductsAndPlaceholderCategoriesWithClosedRows()
	{
		// A leading 0 gives a product and a leading 1 gives a sub-category; the sub-category's
		// level is 2, one more than the 1 passed here.
		dcfastcategory cat = new dcfastcategory("tools", "Tools", "0 p12 Blue widget\n1 c7 Small parts\n", 1);
		dcfastproduct prod = (dcfastproduct) cat.entries.elementAt(0);
		assertEquals("p12", prod.url);
		assertEquals("Blue widget", prod.longName);
		// The static products table holds the very object from the entry list, keyed by its id.
		assertSame(prod, dcfastcategory.products.get("p12"));
		dcfastcategory sub = (dcfastcategory) cat.entries.elementAt(1);
		assertEquals("c7", sub.IDName);
		assertEquals("Small parts", sub.name);
		assertEquals(2, sub.level);
		assertFalse(sub.isInCache);
		assertTrue(cat.isInCache);

		assertEquals("1 Plain  Blue widget", cat.rows[0].toString());
		assertEquals("p12", cat.rows[0].rowURL);
		assertEquals("1 Folder Small parts", cat.rows[1].toString());
		assertFalse(cat.rows[1].isOpen);
	}

	@Test
	public void rowTextsLoseTheirNewAndUpdatedMarkers()
	{
		// Both markers are removed from the middle and end of the text, and the words around them
		// are joined by a single space.
		dctreerow row = new dctreerow(false, false, "x", "Pump NEW; blue(U)", 0);
		assertEquals("Pump blue", row.text);
		assertTrue(row.isNew);
		assertTrue(row.isUpdated);
		// A NEW; at the very start is left in the text, and neither flag is set.
		row = new dctreerow(false, false, "x", "NEW; pump", 0);
		assertEquals("NEW; pump", row.text);
		assertFalse(row.isNew);
		assertFalse(row.isUpdated);
	}
}
