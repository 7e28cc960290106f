/*
 * Drives the core through setFormula and getValue on a fresh one-sheet book for each test. The
 * tests check numbers, text, references across sheets, error values and how they spread, circular
 * references, groups and sum. Cells are set in order, since a formula recalculates as soon as it
 * is set.
 */
package jp.co.torratec.jpicosheet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import jp.co.torratec.jpicosheet.core.Element.ElementType;
import jp.co.torratec.jpicosheet.core.Element.ErrorType;

import org.junit.Before;
import org.junit.Test;

public class CellTest {

	private Book _book;
	private Sheet _sheet;

	@Before
	public void setUp() {
		_book = new Book();
		_sheet = _book.addSheet("s");
	}

	/**
	 * addCell reuses an existing cell of that name, so a second call with "a" replaces its formula
	 * rather than adding a cell.
	 */
	private Element calc(String cellName, String formula) {
		return _sheet.addCell(cellName).setFormula(formula).getValue();
	}

	private static void assertNumber(String expected, Element value) {
		assertEquals(ElementType.NUMBER, value.getType());
		// compareTo ignores scale, so an expected 7.5 matches a computed 7.50.
		assertEquals(0, new BigDecimal(expected).compareTo(value.getNumber()));
	}

	private static void assertError(ErrorType expected, Element value) {
		assertEquals(ElementType.ERROR, value.getType());
		assertEquals(expected, value.getErrorType());
	}

	@Test
	public void arithmetic() {
		assertNumber("7.5", calc("a", "1.5+2*3"));
		// The unary minus applies to the bracket first, 0-3, and then times 4 gives -12.
		assertNumber("-12", calc("a", "-(1+2)*4"));
		assertNumber("-1", calc("a", "1-2*3+4"));
		// Minus groups left to right: 8-6 is 2, and minus 1 is 1, not 8-(6-1).
		assertNumber("1", calc("a", "8-2*3-1"));
	}

	@Test
	public void constants() {
		assertNumber("42", calc("a", "42"));
		Element text = calc("b", "\"abc\"");
		assertEquals(ElementType.STRING, text.getType());
		assertEquals("abc", text.getText());
		assertEquals(ElementType.EMPTY, _sheet.addCell("c").getValue().getType());
	}

	@Test
	public void references() throws ReferenceNotFoundException {
		Sheet s2 = _book.addSheet("s2");
		s2.addCell("a").setFormula("5");
		calc("a", "2");
		assertNumber("3", calc("b", "a+1"));
		// s2!a names sheet s2 and b the own sheet, so 5*3-5 is 10; after a becomes 4, b is 5 and c
		// is 5*5-5, which is 20.
		assertNumber("10", calc("c", "s2!a*b-s2!a"));
		_sheet.getCell("a").setFormula("4");
		assertNumber("5", _sheet.getCell("b").getValue());
		assertNumber("20", _sheet.getCell("c").getValue());
	}

	@Test
	public void errorsAreValues() {
		assertError(ErrorType.INVALID_FORMULA, calc("a", "1+"));
		assertError(ErrorType.INVALID_FORMULA, calc("a", "1 2"));
		assertError(ErrorType.INVALID_FORMULA, calc("a", "1\u30002"));
		assertError(ErrorType.INVALID_FORMULA, calc("a", "1+1$"));
		assertError(ErrorType.INVALID_FORMULA, calc("a", "2(3)"));
		assertError(ErrorType.INVALID_FORMULA, calc("a", "(1)2"));
		assertError(ErrorType.INVALID_FORMULA, calc("a", "(1)(2)"));
		assertError(ErrorType.INVALID_FORMULA, calc("a", "sum(h@(1))"));
		assertError(ErrorType.INVALID_REFERENCES, calc("a", "zz+1"));
		assertError(ErrorType.DIVIDE_BY_ZERO, calc("a", "1/0"));
		calc("x", "\"t\"");
		// x holds text, so x+1 finds no number and gives WRONG_VALUE; b then takes that error from
		// a unchanged.
		assertError(ErrorType.WRONG_VALUE, calc("a", "x+1"));
		assertError(ErrorType.WRONG_VALUE, calc("b", "a*2"));
		assertError(ErrorType.INVALID_FORMULA, calc("b", "\"t\"+x"));
	}

	@Test
	public void circularReferences() {
		// a names b before b exists, so a is an INVALID_REFERENCES error; the reference is kept by
		// name, so setting b recalculates a.
		calc("a", "b+1");
		assertError(ErrorType.CIRCULAR_REFERENCE, calc("b", "a+1"));
		assertError(ErrorType.CIRCULAR_REFERENCE, _sheet.addCell("a").getValue());
		assertError(ErrorType.CIRCULAR_REFERENCE, calc("c", "c"));
		// Breaking the loop recalculates b through the cells that refer to a: a is 1 and b is 2.
		assertNumber("1", calc("a", "1"));
		assertNumber("2", _sheet.addCell("b").getValue());
	}

	@Test
	public void groups() throws ReferenceNotFoundException {
		Group group = _sheet.addGroup("g@");
		Cell a = _sheet.addCell("a");
		Cell b = _sheet.addCell("b");
		_sheet.addCell("c");
		// Each call returns the group so they chain; cells go in as Cell objects or as names.
		group.addCell(a).addCell("b").addCells(new String[] { "c" });
		assertEquals(new HashSet<Cell>(Arrays.asList(a, b, _sheet.getCell("c"))), new HashSet<Cell>(group.getCells()));
		group.removeCell(a).removeCell("c");
		assertEquals(Arrays.asList(b), Arrays.asList(group.getCells().toArray()));
		group.addCells(Arrays.asList(a));
		assertEquals(2, group.getCells().size());
		assertEquals("g@", group.getName());
		assertEquals("s!g@", group.getFullyQualifiedName());
	}

	@Test
	public void groupRejectsWhatItCannotHold() {
		try {
			_sheet.addGroup("g");
			fail();
		} catch (IllegalArgumentException e) {
		}
		Group group = _sheet.addGroup("g@");
		try {
			// A cell of another sheet is refused.
			group.addCell(_book.addSheet("s2").addCell("a"));
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			group.addCell("zz");
			fail();
		} catch (ReferenceNotFoundException e) {
		}
		// None of the refused additions left a cell in the group.
		assertTrue(group.getCells().isEmpty());
	}

	@Test
	public void sum() {
		calc("a", "5");
		_sheet.addCell("b");
		// The empty cell b counts as 0, so 1+5+2+0 is 8.
		assertNumber("8", calc("x", "sum(1,a,2,b)"));
		assertNumber("6", calc("x", "sum(1,sum(2,3))"));
		assertNumber("-1", calc("x", "sum(1,-2)"));
		assertNumber("0", calc("x", "sum()"));
		assertError(ErrorType.INVALID_FORMULA, calc("x", "avg(1)"));
		// An error argument passes on unchanged through the sum.
		assertError(ErrorType.DIVIDE_BY_ZERO, calc("x", "sum(1,1/0)"));
		assertError(ErrorType.INVALID_REFERENCES, calc("x", "sum(t#)"));
		assertError(ErrorType.INVALID_REFERENCES, calc("x", "t#R1C1"));
		assertError(ErrorType.INVALID_REFERENCES, calc("x", "sum(s!t#R1C1:R2C2)"));
		// h@ names no group on the sheet, so the sum takes INVALID_REFERENCES.
		assertError(ErrorType.INVALID_REFERENCES, calc("x", "sum(h@)"));
	}

	@Test
	public void groupReferences() throws ReferenceNotFoundException {
		Group group = _sheet.addGroup("g@");
		Cell a = _sheet.addCell("a").setFormula("10");
		_sheet.addCell("b").setFormula("20");
		Cell own = _sheet.addCell("own").setFormula("sum(g@)");
		// other reaches the group across sheets as s!g@; both formulas are set while g@ is still
		// empty.
		Cell other = _book.addSheet("s2").addCell("other").setFormula("sum(s!g@)*2");
		group.addCell(a).addCell("b");
		assertNumber("30", own.getValue());
		assertNumber("60", other.getValue());
		// a's change reaches both: own is 1+20, 21, and other doubles it to 42.
		a.setFormula("1");
		assertNumber("21", own.getValue());
		assertNumber("42", other.getValue());
		// Removing b leaves only a, so own is 1 and other is 2.
		group.removeCell("b");
		assertNumber("1", own.getValue());
		assertNumber("2", other.getValue());
	}

}
