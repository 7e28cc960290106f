/*
 * Turns a formula string into an array of Element tokens, checks that the tokens are in a valid
 * order, and rewrites them in reverse Polish notation. split tokenizes with one combined regex,
 * sorts each chunk into a kind and decides from the previous token whether each sign is unary or
 * binary. checkInfixNotation walks that infix array, recursing into each parenthesis or function
 * call. infixToRPN then runs a shunting-yard pass through processOperator and its helpers, which
 * share one operator stack. A function token carries its own opening parenthesis, and split
 * inserts a comma after each function that has arguments, so the RPN output holds one comma per
 * argument, placed before the function element.
 */
package jp.co.torratec.jpicosheet.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.torratec.jpicosheet.core.Element.Operator;

/**
 * 計算式を解釈し計算式を表すElement列に変換するためのクラスです。
 * 
 */
class FormulaParser {

	private static final String SHEETCELL_NAME_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*";
	private static final String SHEETGROUP_NAME_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*@";
	private static final String SPACE_PATTERN = "\\s+"; // 空白（全角空白は取り扱わない）
	/**
	 * Accepts forms such as "12", "12.", "1.5" and ".5", with no sign and no exponent; signs are
	 * tokenized as separate operators.
	 */
	private static final String NUMERIC_PATTERN = "(([0-9]+\\.[0-9]*)|(\\.[0-9]+)|([0-9]+))"; // 数値
	private static final String STRING_PATTERN = "\"[^\"]*\""; // ダブルクォートで囲まれたもの
	private static final String FUNCTION_NAME_PATTERN = "[a-zA-Z][a-zA-Z0-9_]*\\("; // 英文字は先頭のみ。そこに数字が続いて、開き括弧が登場したら関数
	/**
	 * Alternatives are tried left to right and the first one that fits wins, so a function name
	 * with its "(" is taken before a plain name, and a sheet-qualified group name ending in "@"
	 * before a sheet-qualified cell name.
	 */
	private static Pattern _tokens;
	private static Pattern _cellRefPattern;
	private static Pattern _groupRefPattern;
	private static Pattern _spacePattern;
	private static Pattern _numericPattern;
	private static Pattern _stringPattern;
	private static Pattern _functionPattern;

	static {
		// \\sは全角空白を含まない
		_tokens = Pattern.compile(SPACE_PATTERN + "|" + NUMERIC_PATTERN + "|" + STRING_PATTERN + "|\\+|-|\\*|/|\\(|\\)|"
				+ FUNCTION_NAME_PATTERN + "|,|" + SHEETGROUP_NAME_PATTERN + "|" + SHEETCELL_NAME_PATTERN + "|"
				+ Group.GROUP_NAME_PATTERN + "|" + "[a-zA-Z_][a-zA-Z0-9_]*");
		// Checked before the group pattern in split; because matches() needs the whole chunk, a
		// chunk ending in "@" fails here and falls through to the group branch.
		_cellRefPattern = Pattern.compile(SHEETCELL_NAME_PATTERN + "|" + "[a-zA-Z_][a-zA-Z0-9_]*");
		_groupRefPattern = Pattern.compile(SHEETGROUP_NAME_PATTERN + "|" + Group.GROUP_NAME_PATTERN);
		_spacePattern = Pattern.compile(SPACE_PATTERN);
		_numericPattern = Pattern.compile(NUMERIC_PATTERN);
		_stringPattern = Pattern.compile(STRING_PATTERN);
		_functionPattern = Pattern.compile(FUNCTION_NAME_PATTERN);
	}

	/**
	 * 計算式を基本構成要素となる文字列の配列に変換します。
	 * 
	 * @param calcString
	 * @return
	 */
	static Element[] split(String calcString, final MathContext mc) {

		List<Element> list = new ArrayList<Element>();

		// find() skips characters that no alternative can match, so a gap between the previous end
		// and the next start means an illegal character; for "1 # 2" nextStartIndex is 2 while the
		// next match starts at 3.
		Matcher match = _tokens.matcher(calcString);
		int nextStartIndex = 0;
		boolean containsFunction = false;
		ParseLoop: while (match.find()) {
			if (nextStartIndex != match.start()) {
				// マッチした箇所のスタート位置がnextStartIndexと合わない場合は無効な計算式とみなす(ループの後で処理する)
				break ParseLoop;
			}
			String chunkStr = match.group();

			if (chunkStr.length() == 0) {
				// do nothing
			} else if (chunkStr.equals("+") || chunkStr.equals("-")) {
				// 前のインデックスの要素を確認して、前が演算子か空っぽ、または括弧もしくは関数の場合には単項演算子となる。
				boolean isUnary = false;
				{
					// A sign at the start, or after "(", a function, a comma or another operator,
					// is unary; after a value or ")" it is binary. For "-(1)-2" the first minus
					// becomes unaryMinus and the second becomes minus.
					if (list.size() == 0) {
						isUnary = true;
					} else if (list.get(list.size() - 1).getType() == Element.ElementType.Operator) {
						switch (list.get(list.size() - 1).getOperator()) {
						case leftparenthesis:
						case function:
						case comma:
						case plus:
						case minus:
						case times:
						case divided:
						case unaryPlus:
						case unaryMinus:
							isUnary = true;
							break;
						}
					}
				}

				if (isUnary) {
					if (chunkStr.equals("+")) {
						list.add(new Element(Element.ElementType.Operator, Element.Operator.unaryPlus));
					} else {
						list.add(new Element(Element.ElementType.Operator, Element.Operator.unaryMinus));
					}
				} else {
					if (chunkStr.equals("+")) {
						list.add(new Element(Element.ElementType.Operator, Element.Operator.plus));
					} else {
						list.add(new Element(Element.ElementType.Operator, Element.Operator.minus));
					}
				}

			} else if (chunkStr.equals("*")) {
				list.add(new Element(Element.ElementType.Operator, Element.Operator.times));
			} else if (chunkStr.equals("/")) {
				list.add(new Element(Element.ElementType.Operator, Element.Operator.divided));
			} else if (_cellRefPattern.matcher(chunkStr).matches()) {
				// 英文字から始まる文字列は、セルの参照名。数字が含まれるのは許容
				list.add(new Element(Element.ElementType.Reference, chunkStr));
			} else if (_groupRefPattern.matcher(chunkStr).matches()) {
				// アット(@)で終わる文字列はグループの参照名
				list.add(new Element(Element.ElementType.GroupReference, chunkStr));
			} else if (chunkStr.equals("(")) {
				list.add(new Element(Element.ElementType.Operator, Element.Operator.leftparenthesis));
			} else if (_functionPattern.matcher(chunkStr).matches()) {
				// The function token already includes its "(", so no separate leftparenthesis
				// element follows it.
				list.add(new Element(Element.ElementType.Operator, Element.Operator.function));
				containsFunction = true;
			} else if (chunkStr.equals(")")) {
				list.add(new Element(Element.ElementType.Operator, Element.Operator.rightparenthesis));
			} else if (chunkStr.equals(",")) {
				list.add(new Element(Element.ElementType.Operator, Element.Operator.comma));
			} else if (_numericPattern.matcher(chunkStr).matches()) {
				// Built with mc, so digits beyond its precision are rounded at parse time.
				list.add(new Element(Element.ElementType.Number, new BigDecimal(chunkStr, mc)));
			} else if (_stringPattern.matcher(chunkStr).matches()) {
				// 文字列はダブルクォートで囲む
				list.add(new Element(Element.ElementType.String, chunkStr));
			} else if (_spacePattern.matcher(chunkStr).matches()) {
				// スペース　なにもしない
			} else {
				// 送られて来る文字はすべてパースできないとおかしい
				assert false : "unknown operator " + chunkStr;
			}
			nextStartIndex = match.end();
		}
		// Also catches the early break above and any trailing characters after the last match; the
		// whole result is then replaced by a single InvalidFormula element. An empty formula
		// passes this test and yields an empty array.
		if (nextStartIndex != calcString.length()) {
			// 途中か末尾にマッチしない文字列がある場合は無効な計算式とみなす
			list.clear();
			// Reset so the comma insertion below does not run on the error element.
			containsFunction = false;
			list.add(new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula));
		}

		if (containsFunction) {
			// Walks backwards so that an inserted comma never shifts an element still to be
			// visited. "sum(1,2)" becomes function, comma, 1, comma, 2, ")", which infixToRPN
			// later emits as 1, 2, comma, comma, function; "f()" gets no comma.
			if (list.size() > 1) {
				// 関数の直後が閉じ括弧でなければ、関数の後ろにカンマを追加する
				for (int i = list.size() - 1; i >= 0; i--) {
					Element elem = list.get(i);
					if (elem.getType() != Element.ElementType.Operator) {
						continue;
					}
					if (elem.getOperator() != Element.Operator.function) {
						continue;
					}
					if (i >= list.size() - 1) {
						continue;
					}
					Element rightElem = list.get(i + 1);
					if (rightElem.getType() == Element.ElementType.Operator
							&& rightElem.getOperator() == Element.Operator.rightparenthesis) {
						continue;
					}

					list.add(i + 1, new Element(Element.ElementType.Operator, Element.Operator.comma));
				}
			}
		}

		// At this point list contains infix elements.
		return list.toArray(new Element[list.size()]);
	}

	/**
	 * 中置記法が正しいかどうかをチェックします。
	 * 正しくない場合はInvalidFormulaエラーが含まれるElementが返されます。
	 * 正しい場合はnullが返されます。
	 * 
	 * チェック項目
	 * * オペレータの前後に正しい型が存在するか
	 * * 括弧の出現回数は合っているか
	 * * 一項演算子の並びに間違いがないか
	 * 
	 * @param infixElem
	 * @return error info
	 */
	static Element checkInfixNotation(final Element[] infixElem) {

		// Starts at index 0 with no enclosing operator, so any ")" or comma at the top level
		// fails.
		IndexInfo indexInfo = new IndexInfo(0, infixElem.length);
		return checkInfixNotation_doCheck(infixElem, indexInfo, null);
	}

	/**
	 * Shared by the recursive calls: a callee writes endIndex with the index of the ")" that
	 * closed its group, and the caller resumes from there.
	 */
	private static class IndexInfo {
		int startIndex = 0;
		int endIndex = 0;

		IndexInfo(int startIndex, int endIndex) {
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}
	}

	/**
	 * Checks from indexInfo.startIndex onward. opType is the function or leftparenthesis that
	 * opened the current group, or null at the top level. Returns null when the group closes, or
	 * when the array ends at the top level; otherwise returns an InvalidFormula element.
	 */
	private static Element checkInfixNotation_doCheck(final Element[] infixElem, IndexInfo indexInfo,
			Operator opType) {

		for (int i = indexInfo.startIndex; i <= infixElem.length - 1; i++) {
			Element checkElem = infixElem[i];
			// Neighbours are taken from the whole array, not the group, so the first element
			// inside a group sees its function or "(" as beforeElem; null appears only at the
			// array's ends.
			Element beforeElem = getBeforeElem(infixElem, i);
			Element afterElem = getAfterElem(infixElem, i);

			switch (checkElem.getType()) {
			case Number:
			case String:
			case Date:
			case Reference:
				// A value may only touch operators, other than ")" before it, or the ends of the
				// array, so two values side by side fail.
				if ((beforeElem != null && (beforeElem.getType() != Element.ElementType.Operator
						|| beforeElem.getOperator() == Element.Operator.rightparenthesis))
						|| (afterElem != null && afterElem.getType() != Element.ElementType.Operator)) {
					return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
				}
				break;
			case Operator:
				switch (checkElem.getOperator()) {
				case function:
				case leftparenthesis: {
					if (beforeElem != null && (beforeElem.getType() != Element.ElementType.Operator
							|| beforeElem.getOperator() == Element.Operator.rightparenthesis)) {
						// 値や閉じ括弧の直後に括弧や関数が続くのはおかしい
						return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
					}
					// 対応する閉じ括弧までを再帰的にチェックし、閉じ括弧の位置から続行する
					indexInfo.startIndex = i + 1;
					// The callee returns null at the matching ")". Setting i to that index lets
					// the loop's i++ resume just past it; for "(1)+2" the inner call stops at
					// index 2 and checking goes on at "+".
					Element elem = checkInfixNotation_doCheck(infixElem, indexInfo, checkElem.getOperator());
					if (elem == null) {
						indexInfo.startIndex = indexInfo.endIndex;
						i = indexInfo.endIndex;
						continue;
					}
					return elem;
				}
				case rightparenthesis:
					// A ")" ends the current group only when one is open; at the top level, as in
					// "1)", it has no partner.
					if (opType == Element.Operator.function || opType == Element.Operator.leftparenthesis) {
						indexInfo.endIndex = i;
						return null;
					}
					return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
				case comma:
					// For example, "sum((1,2))" fails here because the inner group's opType is
					// leftparenthesis.
					if (opType != Element.Operator.function) {
						// 関数以外にカンマがいるのはおかしい
						return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
					}
					break;
				case plus:
				case minus:
				case times:
				case divided:
					// For a binary operator, the left side must be a number, reference, function
					// or ")". The right side must be a number, reference, function, "(" or a unary
					// sign. A string or a missing side is not accepted.
					if (beforeElem == null || afterElem == null || !((beforeElem.getType() == Element.ElementType.Number
							|| beforeElem.getType() == Element.ElementType.Reference
							|| (beforeElem.getType() == Element.ElementType.Operator && beforeElem
									.getOperator() == Element.Operator.function) || (beforeElem.getType() == Element.ElementType.Operator && beforeElem
							.getOperator() == Element.Operator.rightparenthesis))
							&& (afterElem.getType() == Element.ElementType.Number
									|| afterElem.getType() == Element.ElementType.Reference
									|| (afterElem.getType() == Element.ElementType.Operator && afterElem
											.getOperator() == Element.Operator.function)
									|| (afterElem.getType() == Element.ElementType.Operator && afterElem
											.getOperator() == Element.Operator.leftparenthesis)
									|| (afterElem.getType() == Element.ElementType.Operator && afterElem
											.getOperator() == Element.Operator.unaryPlus) || (afterElem.getType() == Element.ElementType.Operator && afterElem
									.getOperator() == Element.Operator.unaryMinus)))) {
						// For example, "1+*2" fails at "+" because "*" is not allowed on the
						// right, and a String such as "a" before "+" fails on the left.
						return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
					}
					break;
				case unaryPlus:
				case unaryMinus: {
					// 一項演算子の直後には、数値、セル参照、一項演算子、関数のスタート、開き括弧のいずれかが来ないとおかしい
					if (afterElem == null || !(afterElem.getType() == Element.ElementType.Number
							|| afterElem.getType() == Element.ElementType.Reference
							|| (afterElem.getType() == Element.ElementType.Operator && afterElem.getOperator() == Element.Operator.unaryPlus)
							|| afterElem.getOperator() == Element.Operator.unaryMinus
							|| afterElem.getOperator() == Element.Operator.function || afterElem.getOperator() == Element.Operator.leftparenthesis)) {
						return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
					}
					break;
				}
				default:
					assert false : "処理されないオペレータ" + checkElem.getOperator().toString();
				}
				break;
			case GroupReference:
				// グループは関数の引数としてカンマまたは端に接している場合のみ許容する
				if (opType == Element.Operator.function
						&& (beforeElem == null
								|| (beforeElem.getType() == Element.ElementType.Operator && beforeElem
										.getOperator() == Element.Operator.comma)
								|| afterElem == null
								|| (afterElem.getType() == Element.ElementType.Operator && afterElem
										.getOperator() == Element.Operator.comma))) {
					// For example, "sum(g@)" passes because split's inserted comma sits before
					// "g@", while "g@+1" at the top level fails.
					break;
				}
				return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
			default:
				assert false : "処理されないタイプ" + checkElem.getType().toString();
			}
		}
		// Reaching the end of the array with a group still open means a ")" is missing, as in
		// "(1+2".
		if (opType != null) {
			return new Element(Element.ElementType.Error, Element.ErrorType.InvalidFormula);
		}
		return null;
	}

	/**
	 * Returns null for index 0, which the checks treat as the left end of the formula.
	 */
	private static Element getBeforeElem(final Element[] infixElem, int index) {
		if (index < 1) {
			// if index <= 0 then null
			return null;
		}
		return infixElem[index - 1];
	}

	/**
	 * Returns null for the last index, which the checks treat as the right end of the formula.
	 */
	private static Element getAfterElem(final Element[] infixElem, int index) {
		if ((infixElem.length - 1) <= index) {
			return null;
		}
		return infixElem[index + 1];
	}

	/**
	 * Values go straight to the output, operators pass through the stack via processOperator, and
	 * whatever is left on the stack is emitted last, top first.
	 */
	static Element[] infixToRPN(final Element[] parsedTokens, final MathContext mc) {
		final List<Element> result = new ArrayList<Element>();
		final Stack<Element> stack = new Stack<Element>();

		for (int i = 0; i < parsedTokens.length; i++) {
			Element token = parsedTokens[i];

			switch (token.getType()) {
			case Number:
			case String:
			case Reference:
			case GroupReference:
				result.add(token);
				break;
			case Operator: {
				processOperator(token, stack, result);
				break;
			}
			default:
				assert false : "処理されないトークンのタイプがあってはならない";
			}
		}

		// pop remain arithmetic operator
		while (!stack.empty()) {
			result.add(stack.pop());
		}

		return result.toArray(new Element[result.size()]);
	}

	/**
	 * Functions and "(" are only pushed, while commas and ")" drain the stack through their
	 * helpers. A binary operator first emits any unary operators on top of the stack, then each
	 * operator whose evalPriority against it is zero or more, and is then pushed. Unary operators
	 * are pushed without popping, so "--1" stacks both signs.
	 */
	private static void processOperator(Element token, Stack<Element> stack, List<Element> result) {

		switch (token.getOperator()) {
		case comma:
			processComma(token, stack, result);
			break;
		case function:
		case leftparenthesis:
			stack.add(token);
			break;
		case rightparenthesis:
			processRightparenthesis(stack, result);
			break;
		default: { // 四則演算 or 一項演算子
			if (stack.empty()) {
				stack.push(token);
				return;
			}

			Operator tokenOp = token.getOperator();
			switch (tokenOp) {
			case times:
			case divided:
			case plus:
			case minus: {
				Operator peekedOp = stack.peek().getOperator();
				// Unary operators bind tighter than binary ones: for "-1*2" the unaryMinus is
				// emitted before "*" is pushed, giving 1, unaryMinus, 2, "*".
				if (peekedOp == Operator.unaryPlus || peekedOp == Operator.unaryMinus) {
					// 直前が1項演算子の場合、stackに積まれている1項演算子を全てpopして評価する
					while (!stack.empty()) {
						peekedOp = stack.peek().getOperator();
						if (peekedOp == Operator.unaryPlus || peekedOp == Operator.unaryMinus) {
							result.add(stack.pop());
						} else {
							break;
						}
					}
				}
				// Stacked operators are emitted while evalPriority of the top one against the
				// incoming one is zero or more.
				while (!stack.empty() && stack.peek().getOperator().evalPriority(tokenOp) >= 0) {
					result.add(stack.pop());
				}
			}
				stack.push(token);
				break;
			default: {
				stack.push(token);
				return;
			}
			}
		}
		}
	}

	/**
	 * Pops to the output until it reaches the group's opener. A leftparenthesis is dropped; a
	 * function element is emitted, so it follows its arguments.
	 */
	private static void processRightparenthesis(Stack<Element> stack, List<Element> result) {
		// 対応する左括弧が現れるまでpopしてresultに出力
		while (true) {
			if (stack.size() == 0) {
				assert false : "invalid parenthesis.";
			}
			Element poppedElem = stack.pop();
			if (poppedElem.getOperator() == Operator.leftparenthesis) {
				break;
			} else if (poppedElem.getOperator() == Operator.function) {
				result.add(poppedElem);
				return;
			}
			result.add(poppedElem);
		}
	}

	/**
	 * Earlier commas and the function stay on the stack and are emitted together only when the
	 * call's ")" arrives; the operators of the argument just finished are emitted first.
	 */
	private static void processComma(Element token, Stack<Element> stack, List<Element> result) {
		// 直近の関数またはカンマが現れるまでpopしてresultに出力し、その後カンマをstackに積む
		while (true) {
			if (stack.empty()) {
				assert false : "invalid comma.";
			}
			Element peekedElem = stack.peek();
			if (peekedElem.getOperator() == Operator.comma || peekedElem.getOperator() == Operator.function) {
				stack.push(token);
				return;
			}
			result.add(stack.pop());
		}
	}

}
