package jp.co.torratec.jpicosheet.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EmptyStackException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

import jp.co.torratec.jpicosheet.core.Element.ElementType;
import jp.co.torratec.jpicosheet.core.Element.ErrorType;
import jp.co.torratec.jpicosheet.core.Element.Operator;

/**
 * Evaluates the RPN of a cell's formula in BigDecimal under the book's MathContext. Errors become
 * the cell's value and pass on to the cells that use it.
 */
class Calculator {

	/**
	 * The left operand for unary signs (0 + x, 0 - x) and the starting total of sum.
	 */
	private static final Element ZERO = new Element(ElementType.NUMBER, BigDecimal.ZERO);

	private Book _book;

	Calculator(Book book) {
		_book = book;
	}

	/**
	 * Recalculates the cell and every cell that depends on it, directly or through others.
	 */
	void calc(Cell cell) {
		// A LinkedHashSet holds each cell once, in the order it was reached.
		Set<Cell> cells = new LinkedHashSet<Cell>();
		requireCalculation(cell, cells);
		for (Cell requiredCell : cells) {
			valueOf(requiredCell);
		}
	}

	private void requireCalculation(Cell cell, Set<Cell> cells) {
		// add returns false for a cell already in the set, which ends the walk on a cycle of
		// references.
		if (cells.add(cell)) {
			cell.setStatus(Cell.CellStatus.RequireCalculation);
			for (Cell referencingCell : _book.getResolver().getReferencingCells(cell)) {
				requireCalculation(referencingCell, cells);
			}
		}
	}

	// The value of a cell, calculated first where it is still required.
	private Element valueOf(Cell cell) {
		switch (cell.getStatus()) {
		// The error goes back to the formula that referred to this cell. This cell gets its own
		// value when its evaluation finishes.
		case UnderCalculation:
			// reached again through its own references
			return new Element(ElementType.ERROR, ErrorType.CIRCULAR_REFERENCE);
		case RequireCalculation:
			cell.setStatus(Cell.CellStatus.UnderCalculation);
			try {
				cell.setValue(evaluate(cell));
			} catch (EmptyStackException e) { // an operand the parser let go missing, as in sum(1,)
				cell.setValue(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
			}
			// This is set even when evaluation failed, so a cell is evaluated at most once per
			// calc.
			cell.setStatus(Cell.CellStatus.Calculated);
			break;
		// For a Calculated cell, the stored value is returned without evaluating again.
		default:
		}
		return cell.getValue();
	}

	private Element evaluate(Cell cell) {
		Stack<Element> stack = new Stack<Element>();
		int argumentCount = 0;
		// Each function's commas come right before it in the RPN, so one counter serves nested
		// calls. sum(1,sum(2,3)) gives 1 2 3 , , sum , , sum.
		for (Element elem : cell.getRPN()) {
			switch (elem.getType()) {
			case STRING:
				// the parser keeps the double quotes
				String text = elem.getText();
				stack.push(new Element(ElementType.STRING, text.substring(1, text.length() - 1)));
				break;
			case REFERENCE:
				try {
					stack.push(valueOf(_book.getResolver().getCell(elem.getText(), cell.getSheet())));
				} catch (ReferenceNotFoundException e) {
					stack.push(new Element(ElementType.ERROR, ErrorType.INVALID_REFERENCES));
				}
				break;
			case OPERATOR:
				switch (elem.getOperator()) {
				case COMMA:
					// the commas right before a function are its argument count
					argumentCount++;
					break;
				case FUNCTION:
					Element[] arguments = new Element[argumentCount];
					// Arguments are popped back to front, so arguments[0] is the first argument.
					for (int i = argumentCount - 1; i >= 0; i--) {
						arguments[i] = stack.pop();
					}
					argumentCount = 0;
					stack.push(function(elem, arguments, cell));
					break;
				case UNARY_PLUS:
				case UNARY_MINUS:
					// Unary signs compute 0 + x or 0 - x, so -5 gives 0 - 5 = -5.
					stack.push(operate(elem.getOperator(), ZERO, stack.pop()));
					break;
				default:
					// The right operand is on top. For 7-2 it pops 2 first, then 7.
					Element right = stack.pop();
					stack.push(operate(elem.getOperator(), stack.pop(), right));
				}
				break;
			case TABLE_REFERENCE:
				// no table to resolve against
				stack.push(new Element(ElementType.ERROR, ErrorType.INVALID_REFERENCES));
				break;
			default: // a number, a group reference, or the lone error of an invalid formula
				stack.push(elem);
			}
		}
		// An empty RPN, which comes from an empty formula, gives EMPTY.
		return stack.empty() ? new Element(ElementType.EMPTY) : stack.pop();
	}

	private Element function(Element function, Element[] arguments, Cell cell) {
		// Only "sum" is known, and the name is case-sensitive, so SUM(1) gives INVALID_FORMULA.
		if (!function.getText().equals("sum")) {
			return new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA);
		}
		Element total = ZERO;
		for (Element argument : arguments) {
			if (argument.getType() != ElementType.GROUP_REFERENCE) {
				// Going through operate means an error argument passes on and a string gives
				// WRONG_VALUE.
				total = operate(Operator.PLUS, total, argument);
			} else {
				try {
					for (Cell groupCell : _book.getResolver().getGroup(argument.getText(), cell.getSheet()).getCells()) {
						total = operate(Operator.PLUS, total, valueOf(groupCell));
					}
				} catch (ReferenceNotFoundException e) {
					total = operate(Operator.PLUS, total, new Element(ElementType.ERROR, ErrorType.INVALID_REFERENCES));
				}
			}
		}
		return total;
	}

	private Element operate(Operator operator, Element left, Element right) {
		// an error operand passes its error on
		if (left.getType() == ElementType.ERROR) {
			return left;
		}
		if (right.getType() == ElementType.ERROR) {
			return right;
		}
		BigDecimal a = toNumber(left);
		BigDecimal b = toNumber(right);
		// getNumber is null for a STRING, a GROUP_REFERENCE or any other element not built with a
		// number.
		if (a == null || b == null) {
			return new Element(ElementType.ERROR, ErrorType.WRONG_VALUE);
		}
		MathContext mc = _book.getMathContext();
		switch (operator) {
		case PLUS:
		case UNARY_PLUS:
			return new Element(ElementType.NUMBER, a.add(b, mc));
		case MINUS:
		case UNARY_MINUS:
			return new Element(ElementType.NUMBER, a.subtract(b, mc));
		case TIMES:
			return new Element(ElementType.NUMBER, a.multiply(b, mc));
		default:
			// BigDecimal.divide throws ArithmeticException on a zero divisor, so zero is checked
			// first. With DECIMAL64, 1/3 gives 0.3333333333333333.
			if (b.signum() == 0) {
				return new Element(ElementType.ERROR, ErrorType.DIVIDE_BY_ZERO);
			}
			return new Element(ElementType.NUMBER, a.divide(b, mc));
		}
	}

	// An empty cell counts 0; text is no number.
	private static BigDecimal toNumber(Element elem) {
		if (elem.getType() == ElementType.EMPTY) {
			return BigDecimal.ZERO;
		}
		return elem.getNumber();
	}

}
