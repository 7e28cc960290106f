package jp.co.torratec.jpicosheet.core;

import java.math.MathContext;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A book holds sheets, and one Resolver and one Calculator for all of them.
 */
public class Book {

	private Map<String, Sheet> _sheets;
	private Resolver _resolver;
	private Calculator _calculator;
	private MathContext _mathContext;

	public Book() {
		_sheets = new LinkedHashMap<String, Sheet>();
		_resolver = new Resolver(this);
		_calculator = new Calculator(this);
		// DECIMAL64 means 16 significant digits with HALF_EVEN rounding. Number literals and every
		// arithmetic result in the book are rounded to it.
		_mathContext = MathContext.DECIMAL64;
	}

	/**
	 * An existing sheet of that name is returned as it is.
	 */
	public Sheet addSheet(String sheetName) {
		return _sheets.computeIfAbsent(sheetName, name -> new Sheet(name, this));
	}

	Sheet getSheet(String sheetName) throws ReferenceNotFoundException {
		Sheet sheet = _sheets.get(sheetName);
		if (sheet == null) {
			// An unknown name throws instead of returning null.
			throw new ReferenceNotFoundException("sheet \"" + sheetName + "\" not found");
		}
		return sheet;
	}

	// in the order they were added
	Collection<Sheet> getSheets() {
		return _sheets.values();
	}

	Resolver getResolver() {
		return _resolver;
	}

	Calculator getCalculator() {
		return _calculator;
	}

	MathContext getMathContext() {
		return _mathContext;
	}

}
