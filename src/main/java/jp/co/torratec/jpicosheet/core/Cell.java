package jp.co.torratec.jpicosheet.core;

import java.math.MathContext;

import jp.co.torratec.jpicosheet.core.Element.ElementType;

/**
 * A named cell of a sheet. Its formula is kept in RPN, and its value is recalculated whenever the
 * formula or a cell it refers to changes.
 */
public class Cell {

	enum CellStatus {
		Calculated, RequireCalculation, UnderCalculation
	}

	private String _name;
	private Sheet _sheet;
	private String _formula;
	private Element[] _rpn;
	private Element _value;
	private CellStatus _status;

	Cell(String cellName, Sheet sheet) {
		_name = cellName;
		_sheet = sheet;
		_rpn = new Element[0];
		_value = new Element(ElementType.EMPTY);
		_status = CellStatus.Calculated;
	}

	public String getName() {
		return _name;
	}

	public Sheet getSheet() {
		return _sheet;
	}

	public String getFormula() {
		return _formula;
	}

	/**
	 * An invalid formula is kept, and its value is an error.
	 */
	public Cell setFormula(String formula) {
		Book book = _sheet.getBook();
		MathContext mc = book.getMathContext();
		Element[] infix = FormulaParser.split(formula, mc);
		// split gives a lone error element for a formula it cannot read
		Element error = infix.length == 1 && infix[0].getType() == ElementType.ERROR ? infix[0]
				: FormulaParser.checkInfixNotation(infix);
		// The text is stored even when it is invalid. The RPN then holds only the error, and
		// evaluate pushes it as the value.
		_formula = formula;
		// An empty formula splits into no elements and passes the check. Its RPN is empty, so its
		// value is EMPTY.
		_rpn = error == null ? FormulaParser.infixToRPN(infix, mc) : new Element[] { error };
		// References are registered before calc, which finds the cells to recalculate through the
		// same resolver.
		book.getResolver().registReferences(this);
		setStatus(CellStatus.RequireCalculation);
		book.getCalculator().calc(this);
		return this;
	}

	public Element getValue() {
		return _value;
	}

	void setValue(Element value) {
		_value = value;
	}

	Element[] getRPN() {
		return _rpn;
	}

	CellStatus getStatus() {
		return _status;
	}

	void setStatus(CellStatus status) {
		_status = status;
	}

}
