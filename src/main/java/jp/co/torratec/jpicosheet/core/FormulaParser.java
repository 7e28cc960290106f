/*
 * Turns a formula string into Element tokens, checks that the tokens form a valid infix
 * expression, and reorders them into reverse Polish notation. split tokenizes with one combined
 * regex and then sorts each token into a kind with narrower patterns. It also puts a COMMA before
 * each function argument. checkInfixNotation walks the tokens recursively, one call per open
 * parenthesis or function, and every level shares one IndexInfo cursor. infixToRPN runs an
 * operator stack through processOperator, processComma and processRightparenthesis. The only
 * shared state is the set of regex patterns, compiled once in the static initializer and only read
 * afterwards.
 */
package jp.co.torratec.jpicosheet.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.torratec.jpicosheet.core.Element.ElementType;
import jp.co.torratec.jpicosheet.core.Element.ErrorType;
import jp.co.torratec.jpicosheet.core.Element.Operator;

class FormulaParser {

    /** シート名+セル名の正規表現 */
    private final static String SHEETCELL_NAME_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*";

    /** シートグループ名の正規表現 */
    private final static String SHEETGROUP_NAME_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*@";

    /** シートテーブル名+アドレスの正規表現 */
    private final static String SHEETTABLE_NAME_WITH_ADDRESS_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*#(R[0-9]+C[0-9]+)";

    /** シートテーブル名+レンジの正規表現 */
    private final static String SHEETTABLE_NAME_WITH_RANGE_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*#(?:R[0-9]+C[0-9]+:R[0-9]+C[0-9]+|R[0-9]+C[0-9]+:R[0-9]+Cx|R[0-9]+C[0-9]+:RxC[0-9]+|R[0-9]+C[0-9]+:RxCx|R[0-9]+Cx|RxC[0-9]+)";

    /** シートテーブル名の正規表現 */
    private final static String SHEETTABLE_NAME_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*#";

    /** スペースの正規表現 */
    private final static String SPACE_PATTERN = "\\s+";

    /** 数値の正規表現 */
    private final static String NUMERIC_PATTERN = "(([0-9]+\\.[0-9]*)|(\\.[0-9]+)|([0-9]+))";

    /** 文字列の正規表現 */
    private final static String STRING_PATTERN = "\"[^\"]*\"";

    /** 関数の正規表現 */
    private final static String FUNCTION_NAME_PATTERN = "[a-zA-Z][a-zA-Z0-9_]*\\(";

    /** トークン分割用正規表現 */
    private static Pattern _tokens = null;

    /** セル参照のパターン */
    private static Pattern _cellRefPattern = null;

    /** グループ参照のパターン */
    private static Pattern _groupRefPattern = null;

    /** テーブル参照のパターン */
    private static Pattern _tableRefPattern = null;

    /** スペースのパターン */
    private static Pattern _spacePattern = null;

    /** 数値のパターン */
    private static Pattern _numericPattern = null;

    /** 文字列のパターン */
    private static Pattern _stringPattern = null;

    /** 関数のパターン */
    private static Pattern _functionPattern = null;

    static {

        // Java regex alternation takes the first alternative that matches at a position, not the
        // longest one. That is why the unqualified forms name@, name#range, name#RnCn and name#
        // are listed ahead of the bare name they start with, and the bare name comes last.
        // Likewise the sheet-qualified table forms come before the sheet-qualified cell name.
        // Function names also come before bare names, so "sum(" stays one token that includes its
        // parenthesis.
        _tokens = Pattern.compile(SPACE_PATTERN + "|" +
            NUMERIC_PATTERN + "|" +
            STRING_PATTERN + "|" +
            "\\+|-|\\*|/|\\(|\\)|" + FUNCTION_NAME_PATTERN + "|" + ",|" +
            SHEETGROUP_NAME_PATTERN + "|" +
            SHEETTABLE_NAME_WITH_RANGE_PATTERN + "|" +
            SHEETTABLE_NAME_WITH_ADDRESS_PATTERN + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*@" + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*#(?:R[0-9]+C[0-9]+:R[0-9]+C[0-9]+|R[0-9]+C[0-9]+:R[0-9]+Cx|R[0-9]+C[0-9]+:RxC[0-9]+|R[0-9]+C[0-9]+:RxCx|R[0-9]+Cx|RxC[0-9]+)" + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*#(R[0-9]+C[0-9]+)" + "|" +
            SHEETTABLE_NAME_PATTERN + "|" +
            SHEETCELL_NAME_PATTERN + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*#" + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*");
        // The sorting patterns are used with matches(), so each must cover the whole token. For a
        // full match the engine may try every alternative, so the order of alternatives here does
        // not matter. This pattern accepts bare names, sheet!name, and single addresses such as
        // t#R1C2 or s!t#R1C2, so all of these become REFERENCE.
        _cellRefPattern = Pattern.compile(SHEETTABLE_NAME_WITH_ADDRESS_PATTERN + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*#(R[0-9]+C[0-9]+)" + "|" +
            SHEETCELL_NAME_PATTERN + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*");
        // Group references end in @, with or without a sheet prefix; no cell form ends in @, so
        // these tokens are never taken by the cell test that runs first in split.
        _groupRefPattern = Pattern.compile(SHEETGROUP_NAME_PATTERN + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*@");
        // Table references end in a bare # or in # followed by a range such as R1C1:R2C2, R1Cx or
        // RxC3; a single RnCn after # never gets here, because the cell test claims it first.
        _tableRefPattern = Pattern.compile(SHEETTABLE_NAME_PATTERN + "|" +
            SHEETTABLE_NAME_WITH_RANGE_PATTERN + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*#" + "|" +
            "[a-zA-Z_][a-zA-Z0-9_]*#(?:R[0-9]+C[0-9]+:R[0-9]+C[0-9]+|R[0-9]+C[0-9]+:R[0-9]+Cx|R[0-9]+C[0-9]+:RxC[0-9]+|R[0-9]+C[0-9]+:RxCx|R[0-9]+Cx|RxC[0-9]+)");
        _spacePattern = Pattern.compile(SPACE_PATTERN);
        _numericPattern = Pattern.compile(NUMERIC_PATTERN);
        _stringPattern = Pattern.compile(STRING_PATTERN);
        _functionPattern = Pattern.compile(FUNCTION_NAME_PATTERN);
    }

    /**
     * 数式文字列を要素に分割する
     * @param calcString 数式文字列
     * @param mc 数値の生成に使うMathContext
     * @return 分割された要素
     */
    static Element[] split(final String calcString, final MathContext mc) {

        List<Element> list = new ArrayList<Element>();

        // End of the previous match. Each new match must start exactly here, so any character the
        // token regex cannot consume leaves a gap. In 1%2 the % matches no alternative, so find
        // jumps to the 2 at index 2 while nextStartIndex is still 1, and the loop stops.
        int nextStartIndex = 0;
        Matcher match = _tokens.matcher(calcString);

        // 関数名が出現するか監視
        boolean containsFunction = false;

        whileTag:
        while(match.find()) {

            // マッチした部分と前の部分にあるオペレータとの間に空白はあってはならない
            if(nextStartIndex != match.start()) {

                // 不正な文字列です(ループの後で処理する)
                break whileTag;
            }

            String chunkStr = match.group();

            // 空文字なので無視
            if(chunkStr.length() ==0) {
                continue whileTag;
            }

            // +,-(単項、二項ある)
            if(chunkStr.equals("+") || chunkStr.equals("-")) {

                // リストが空か、ないしはひとつ前がオペレータで、さらに関数の開始か +,-,*,/,( に限り、単項扱いだと考える
                boolean isUnary = false;
                // A sign is unary when nothing precedes it, or when the previous element is an
                // operator after which an operand is still awaited. Example: -1 and 2*-3 give
                // UNARY_MINUS, while (1)-2 and a-2 give MINUS. A preceding ")" falls to the
                // default and gives the binary form.
                if(list.size() == 0) {
                    isUnary = true;
                }
                else if(list.get(list.size() -1).getType() == ElementType.OPERATOR) {
                    switch(list.get(list.size() -1).getOperator()) {
                    case FUNCTION:
                    case COMMA:
                    case LEFT_PARENTHESIS:
                    case PLUS:
                    case MINUS:
                    case TIMES:
                    case DIVIDE:
                    case UNARY_PLUS:
                    case UNARY_MINUS:
                        isUnary = true;
                        break;
                    default:
                        isUnary = false;
                        break;
                    }
                }
                else {
                    isUnary = false;
                }

                if(isUnary) {
                    if(chunkStr.equals("+")) {
                        list.add(new Element(ElementType.OPERATOR, Operator.UNARY_PLUS));
                    }
                    else {
                        list.add(new Element(ElementType.OPERATOR, Operator.UNARY_MINUS));
                    }
                }
                else {
                    // 二項の演算子の場合
                    if(chunkStr.equals("+")) {
                        list.add(new Element(ElementType.OPERATOR, Operator.PLUS));
                    }
                    else {
                        list.add(new Element(ElementType.OPERATOR, Operator.MINUS));
                    }
                }
            }
            else if(chunkStr.equals("*")) {
                list.add(new Element(ElementType.OPERATOR, Operator.TIMES));
            }
            else if(chunkStr.equals("/")) {
                list.add(new Element(ElementType.OPERATOR, Operator.DIVIDE));
            }
            else if(_cellRefPattern.matcher(chunkStr).matches()) {
                // Tested before the group and table patterns. The element keeps the token text
                // exactly as written, including any sheet prefix or #RnCn address.
                list.add(new Element(ElementType.REFERENCE, chunkStr));
            }
            else if(_groupRefPattern.matcher(chunkStr).matches()) {
                list.add(new Element(ElementType.GROUP_REFERENCE, chunkStr));
            }
            else if(_tableRefPattern.matcher(chunkStr).matches()) {
                list.add(new Element(ElementType.TABLE_REFERENCE, chunkStr));
            }
            else if(chunkStr.equals("(")) {
                list.add(new Element(ElementType.OPERATOR, Operator.LEFT_PARENTHESIS));
            }
            else if(_functionPattern.matcher(chunkStr).matches()) {
                // The FUNCTION operator carries the function name, the token less its "(". This
                // element also stands for the opening parenthesis that was part of the token.
                list.add(new Element(ElementType.OPERATOR, Operator.FUNCTION, chunkStr.substring(0, chunkStr.length() - 1)));

                // 関数名が出てきたことを通知
                containsFunction = true;
            }
            else if(chunkStr.equals(")")) {
                list.add(new Element(ElementType.OPERATOR, Operator.RIGHT_PARENTHESIS));
            }
            else if(chunkStr.equals(",")) {
                list.add(new Element(ElementType.OPERATOR, Operator.COMMA));
            }
            else if(_numericPattern.matcher(chunkStr).matches()) {
                // The digits are parsed by BigDecimal with mc, so they are rounded to its
                // precision; the pattern also accepts forms such as 1. and .5.
                list.add(new Element(ElementType.NUMBER, new BigDecimal(chunkStr, mc)));
            }
            else if(_stringPattern.matcher(chunkStr).matches()) {
                // The surrounding quotes stay in the STRING element's text; the pattern has no
                // escape, so a string literal cannot contain a double quote.
                list.add(new Element(ElementType.STRING, chunkStr));
            }
            else if(_spacePattern.matcher(chunkStr).matches()) {
                // スペースは無視
            }
            else {
                // ここには到達しないはずだ
                assert(false) : "unknown operator " + chunkStr;
            }

            // 次の開始位置を指定
            nextStartIndex = match.end();
        }

        // 途中か末尾にどのトークンにもマッチしない文字列がある場合は不正な文字列です
        if(nextStartIndex != calcString.length()) {
            // リストには全てクリアしてエラー情報だけを残す
            list.clear();
            // The flag is cleared with the list, so the single ERROR element is returned without
            // the comma insertion below.
            containsFunction = false;
            list.add(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
        }

        // For f(1,2) the tokens FUNCTION, 1, COMMA, 2, ) become FUNCTION, COMMA, 1, COMMA, 2, ).
        // Each argument then has one comma in front of it. f() is left alone because its FUNCTION
        // is followed directly by ), and a FUNCTION in the last position gets nothing because of
        // the bound check below.
        if(containsFunction && list.size() > 1) {

            // 後ろからチェックすることで、要素の挿入による位置のずれの影響を受けないようにする
            for(int i = list.size() -1; i >= 0; i--) {

                Element elem = list.get(i);

                // 関数が出てきた時は、) が続いてなければ引数があるとする
                if(elem.getType() == ElementType.OPERATOR && 
                    elem.getOperator() == Operator.FUNCTION &&
                    i < list.size() -1) {

                    Element rightElem = list.get(i + 1);

                    // ) が続かなければ、引数があるとみなして、カンマを追加
                    if(rightElem.getType() != ElementType.OPERATOR ||
                        rightElem.getOperator() != Operator.RIGHT_PARENTHESIS) {

                        list.add(i + 1, new Element(ElementType.OPERATOR, Operator.COMMA));
                    }
                }
            }
        }

        // Empty input yields an empty array: find never matches, nextStartIndex stays 0, which
        // equals the length, and no error is added.
        return(list.toArray(new Element[list.size()]));
    }


    /**
     * 中間記法が有効な数式かどうかチェックする
     * @param infixElem 中間記法の数式
     * @return エラーの場合はエラー要素、正常な場合はnull
     */
    static Element checkInfixNotation(final Element[] infixElem) {

        // endIndex starts at the array length but is read only after a nested call has overwritten
        // it. The null opType marks the top level, where a comma or an unmatched ) is rejected.
        IndexInfo indexInfo = new IndexInfo(0, infixElem.length);
        return(checkInfixNotation_doCheck(infixElem, indexInfo, null));
    }

    /**
     * 中間記法が有効な数式かどうかチェックする(再帰実装)
     * @param infixElem 中間記法の数式
     * @param indexInfo 開始と終了の情報
     * @param opType オペレータ情報
     * @return エラーの場合はエラー要素、正常な場合はnull
     */
    private static Element checkInfixNotation_doCheck(final Element[] infixElem, IndexInfo indexInfo, final Operator opType) {

        // The loop runs to the end of the whole array, not just this nesting level; a nested call
        // returns as soon as it meets its ). Trace for (1+2)*3: the ( at 0 starts a nested call
        // from 1, which checks 1, + and 2, sets endIndex to 4 at the ), and returns null. This
        // level then resumes at 5 with *, then 3, and ends valid with opType null.
        for(int i = indexInfo.startIndex; i <= (infixElem.length - 1); i++) {

            // チェック対象の要素
            Element checkElem = infixElem[i];

            // チェック対象の手前の要素(ない場合null)
            Element beforeElem = getBeforeElem(infixElem, i);

            // チェック対象の後の要素(ない場合null)
            Element afterElem = getAfterElem(infixElem, i);


            // Neighbours come from the full array, so the element just outside a parenthesis, such
            // as the ( before 1 above, counts as a neighbour too.
            switch(checkElem.getType()) {
            // 数値ないしは文字列の場合を想定
            case NUMBER:
            case STRING:
            case DATE:
            case REFERENCE:

                // 前や後の要素があれば、オペレータである必要がある(前は閉じ括弧以外)
                if(beforeElem != null && (beforeElem.getType() != ElementType.OPERATOR ||
                    beforeElem.getOperator() == Operator.RIGHT_PARENTHESIS) ||
                    afterElem != null && afterElem.getType() != ElementType.OPERATOR) {

                    // 前や後にオペランドがあることを示す
                    return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                }

                break;
            case OPERATOR:

                Element elem = null;
                switch(checkElem.getOperator()) {
                // A comma is legal only when the innermost open construct is a function; inside
                // plain parentheses opType is LEFT_PARENTHESIS, so (1,2) is rejected.
                case COMMA:
                    // カンマが出る場合、それは関数の中でのみありえる
                    if(opType != Operator.FUNCTION) {
                        return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                    }

                    break;

                case FUNCTION:
                case LEFT_PARENTHESIS:

                    // 値や閉じ括弧の直後に括弧や関数が続くのは変
                    if(beforeElem != null && (beforeElem.getType() != ElementType.OPERATOR ||
                        beforeElem.getOperator() == Operator.RIGHT_PARENTHESIS)) {
                        return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                    }

                    // 括弧の開始か、関数開始がきたなら、調べにいく
                    indexInfo.startIndex = i + 1;
                    // The nested call starts at the token after the opener, with the opener's kind
                    // as opType. On success it leaves the index of its matching ) in
                    // indexInfo.endIndex.
                    elem = checkInfixNotation_doCheck(infixElem, indexInfo, checkElem.getOperator());
                    if(elem != null) {
                        // 不正な値を受け取った
                        return(elem);
                    }
                    else {
                        // 次の捜索開始位置を調整しておく
                        indexInfo.startIndex = indexInfo.endIndex;
                        // Setting i to the closing ) lets the loop's i++ resume just after it, so
                        // the inner tokens are not checked again at this level.
                        i = indexInfo.endIndex;
                    }
                    break;

                case RIGHT_PARENTHESIS:

                    // 関数だって始まってないのに閉じ括弧が出現するのは変
                    if(opType != Operator.FUNCTION && opType != Operator.LEFT_PARENTHESIS) {
                        // A ) with no open parenthesis or function at this level makes the whole
                        // formula invalid.
                        return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                    }

                    // 終了位置も指定しておく
                    indexInfo.endIndex = i;

                    // 正常終了を通知
                    return(null);

                case PLUS:
                case MINUS:
                case TIMES:
                case DIVIDE:

                    // 二項演算の場合は、左右にはオペランドかカッコがないとおかしいはず
                    if(beforeElem != null && afterElem != null) {
                        // Before the operator there must be a number, a reference, a FUNCTION or a
                        // ). After it there must be a number, a reference, a FUNCTION, a ( or a
                        // unary sign. A STRING or DATE next to a binary operator fails, so "a"+1
                        // is invalid, while 1+-2 passes because split made the - a UNARY_MINUS.
                        if(!(beforeElem.getType() == ElementType.NUMBER || 
                            beforeElem.getType() == ElementType.REFERENCE ||
                            (beforeElem.getType() == ElementType.OPERATOR && 
                            beforeElem.getOperator() == Operator.FUNCTION) ||
                            (beforeElem.getType() == ElementType.OPERATOR && 
                            beforeElem.getOperator() == Operator.RIGHT_PARENTHESIS)) ||
                            (afterElem.getType() != ElementType.NUMBER &&
                            afterElem.getType() != ElementType.REFERENCE &&
                            (afterElem.getType() != ElementType.OPERATOR ||
                            afterElem.getOperator() != Operator.FUNCTION) &&
                            (afterElem.getType() != ElementType.OPERATOR ||
                            afterElem.getOperator() != Operator.LEFT_PARENTHESIS) &&
                            (afterElem.getType() != ElementType.OPERATOR ||
                            afterElem.getOperator() != Operator.UNARY_PLUS) &&
                            (afterElem.getType() != ElementType.OPERATOR ||
                            afterElem.getOperator() != Operator.UNARY_MINUS))) {
                            return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                        }
                    }
                    else {
                        // 左右どちらかの要素がない
                        return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                    }

                    break;


                // A sign needs something after it that yields a value: a number, a reference,
                // another sign, a FUNCTION or a (. --1 passes because each sign is followed by the
                // next sign or by 1.
                case UNARY_PLUS:
                case UNARY_MINUS:

                    // 単項の場合、後にオペランドか関数か括弧が続かないとおかしい
                    if(afterElem == null) {
                        return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                    }
                    else if(afterElem.getType() != ElementType.NUMBER &&
                        afterElem.getType() != ElementType.REFERENCE &&
                        !(afterElem.getType() == ElementType.OPERATOR && 
                        afterElem.getOperator() == Operator.UNARY_PLUS) &&
                        !(afterElem.getOperator() == Operator.UNARY_MINUS) &&
                        !(afterElem.getOperator() == Operator.FUNCTION) &&
                        !(afterElem.getOperator() == Operator.LEFT_PARENTHESIS)) {
                        return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
                    }

                    break;
                default:
                    assert(false) : "処理されないオペレータ" + checkElem.getOperator().toString();
                }

                break;
            // シートグループ、テーブルの場合
            case TABLE_REFERENCE:
            // Accepted only directly inside a function call, and only when at least one neighbour
            // is a comma or absent. For sum(t#) split placed a COMMA before t#, so it passes; the
            // same t# at top level or inside plain parentheses fails.
            case GROUP_REFERENCE:

                // シートグループやテーブルは関数の引数としてのみ使用できる
                if(opType == Operator.FUNCTION &&

                    (beforeElem == null || 
                    (beforeElem.getType() == ElementType.OPERATOR && 
                    beforeElem.getOperator() == Operator.COMMA) ||

                    afterElem == null || 
                    (afterElem.getType() == ElementType.OPERATOR && 
                    afterElem.getOperator() == Operator.COMMA))) {

                    break;
                }

                // 不正な値が含まれている
                return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
            default:
                assert(false) : "処理されないタイプ" + checkElem.getType().toString();
            }

        }

        // 閉じ括弧が見つからないまま末端まで来た場合、括弧や関数の内側ならエラー
        if(opType == null) {
            // Reaching the end at the top level means every opener found a closing ).
            return(null);
        }
        else {
            // Reaching the end inside a nested call means its ( or function was never closed, as
            // in (1+2 or f(1.
            return(new Element(ElementType.ERROR, ErrorType.INVALID_FORMULA));
        }
    }

    /**
     * 式内のチェック対象の手前の要素を取得する
     * @param infixElem 中間記法の数式
     * @param index チェック対象のインデックス
     * @return 手前の要素(ない場合はnull)
     */
    private static Element getBeforeElem(final Element[] infixElem, int index) {

        // Both neighbour helpers return null at the array edges, and the checks treat null as "no
        // neighbour" rather than as an operator.
        if(index < 1) {
            return(null);
        }
        else {
            return(infixElem[index - 1]);
        }
    }

    /**
     * 式内のチェック対象の後の要素を取得する
     * @param infixElem 中間記法の数式
     * @param index チェック対象のインデックス
     * @return 後の要素(ない場合はnull)
     */
    private static Element getAfterElem(final Element[] infixElem, int index) {

        if(((infixElem.length - 1) <= index)) {
            return(null);
        }
        else {
            return(infixElem[index + 1]);
        }
    }
    /**
     * 中間記法で表現された数式を逆ポーランド記法へ変換
     * @param parsedTokens 構文解析済みの要素 
     * @param mc MathContext
     * @return 逆ポーランド記法になった情報
     */
    static Element[] infixToRPN(final Element[] parsedTokens, final MathContext mc) {

        // result receives the output in reverse Polish order; stack holds pending operators
        // together with open parentheses, functions and commas.
        List<Element> result = new ArrayList<Element>();
        Stack<Element> stack = new Stack<Element>();


        // Trace for f(1,2), which split turned into FUNCTION, COMMA, 1, COMMA, 2, ). f is pushed,
        // then the first comma is stacked on it, 1 goes out, the second comma is stacked, and 2
        // goes out. The ) then pops both commas and f, so the output is 1, 2, COMMA, COMMA, f,
        // with one comma for each argument.
        for(int i = 0; i < parsedTokens.length; i++) {

            Element token = parsedTokens[i];

            switch(token.getType()) {
            // 数値の場合
            case NUMBER:
            case STRING:            
            // Operands of every kind go straight to the output, so they keep their input order.
            case REFERENCE:
            case GROUP_REFERENCE:
            case TABLE_REFERENCE:

                // オペレータじゃなければ、そのまま結果に追加
                result.add(token);
                break;
            case OPERATOR:

                // オペレータの場合を処理
                processOperator(token, stack, result);

                break;
            default:
                // Any other type, such as DATE or ERROR, reaches only this assertion; with
                // assertions disabled the token is simply not added.
                assert(false) : "処理されないトークンのタイプがあってはならない";
            }
        }

        // スタックが空になるまで取り出して、結果に追加
        while(!stack.empty()) {
            // Leftover operators leave last-in-first-out. For --1 both UNARY_MINUS elements are
            // still stacked at the end, giving 1, UNARY_MINUS, UNARY_MINUS.
            result.add(stack.pop());
        }

        return(result.toArray(new Element[result.size()]));
    }


    /**
     * オペレータを処理
     * @param token 操作対象となるエレメント
     * @param stack 操作対象となるスタック
     * @param result 変換後の結果
     */
    private static void processOperator(final Element token, Stack<Element> stack, List<Element> result) {

        // オペレータの場合を処理
        switch(token.getOperator()) {

        // 左括弧と関数の場合は、アウトプットに加えずスタックに積む
        case FUNCTION:
        case LEFT_PARENTHESIS:
            stack.add(token);
            break;

        case COMMA:
            processComma(token, stack, result);

            break;

        case RIGHT_PARENTHESIS:
            processRightparenthesis(stack, result);
            break;

        default:

            // 上記以外のオペレータの場合
            if(stack.empty()) {
                // With an empty stack any operator is pushed without a priority comparison.
                stack.push(token);
            }
            else {

                Operator tokenOp = token.getOperator();
                switch(tokenOp) {
                case PLUS:
                case MINUS:
                case TIMES:
                case DIVIDE:
                    Operator peekedOp  = stack.peek().getOperator();

                    // 単項のオペレータの分は加えて処理する　※上記チェックで単項のみオペレータ優先度が高い
                    if(peekedOp == Operator.UNARY_PLUS || peekedOp == Operator.UNARY_MINUS) {
                        // Trace for -1*2: UNARY_MINUS was pushed onto the empty stack and 1 went
                        // out. When * arrives this loop pops the sign, so the output is 1,
                        // UNARY_MINUS, then * is pushed, and the final result is 1, UNARY_MINUS,
                        // 2, *.
                        while(!stack.empty() && (peekedOp == Operator.UNARY_PLUS || peekedOp == Operator.UNARY_MINUS)) {
                            result.add(stack.pop());
                            // The peeked operator is refreshed only while the stack is not empty;
                            // the loop condition checks for an empty stack before the old value
                            // could be used again.
                            if(stack.size() != 0) {
                                peekedOp = stack.peek().getOperator();
                            }
                        }
                    }

                    // Stacked operators move to the output while evalPriority of the top one
                    // against the incoming one is zero or more. The incoming operator is then pushed.
                    while(!stack.empty() && stack.peek().getOperator().evalPriority(tokenOp) >= 0) {
                        result.add(stack.pop());
                    }
                    stack.push(token);

                    break;
                // Unary signs are pushed without popping anything. In 2*-3 the UNARY_MINUS sits
                // above * until the end, giving 2, 3, UNARY_MINUS, *.
                default:
                    // 上記以外は無条件に追加
                    stack.push(token);
                    break;
                }
            }
            break;
        }
    }

    /**
     * 右カッコを処理
     * @param stack 操作対象となるスタック
     * @param result 変換後の結果
     */
    private static void processRightparenthesis(Stack<Element> stack, List<Element> result) {

        // 右カッコが出たらスタックを調べ左カッコを探る
        for(;;) {
            // With assertions disabled an empty stack goes on to pop, which throws
            // EmptyStackException.
            if(stack.size() == 0) {
                // ここに来るのはありえない
                assert(false) : "invalid parenthesis.";
            }
            
            Element poppedElem = stack.pop();
            // A plain ( is discarded, since parentheses only group and never appear in the output.
            if(poppedElem.getOperator() == Operator.LEFT_PARENTHESIS) {
                break;
            }
            // The FUNCTION goes out after its arguments and their commas, so f() ends as f alone
            // and f(1,2) as 1, 2, COMMA, COMMA, f.
            if(poppedElem.getOperator() == Operator.FUNCTION) {

                // 関数を格納
                result.add(poppedElem);

                // 関数ならさらに格納して抜ける
                break;
            }

            result.add(poppedElem);
        }
    }

    /**
     * 関数の引数と思われる COMMA を処理
     * @param token 操作対象となるエレメント
     * @param stack 操作対象となるスタック
     * @param result 変換後の結果
     */
    private static void processComma(Element token, Stack<Element> stack, List<Element> result) {

        // 前までスタックに積んだものを処理する
        for(;;) {

            if(stack.empty()) {
                // ここに来るのはありえない
                assert(false) : "invalid COMMA.";
            }

            Element peekedElem = stack.peek();
            // Stopping at a COMMA keeps the earlier commas of the same call on the stack. Each
            // argument therefore adds one comma, and all of them are emitted when the call's )
            // arrives.
            if(peekedElem.getOperator() == Operator.COMMA || 
                peekedElem.getOperator() == Operator.FUNCTION) {

                // カンマか関数名のところまで来たらカンマをスタックに入れ抜ける
                stack.push(token);
                break;
            }
            result.add(stack.pop());
        }
    }

    /**
     * インデックス情報
     */
    private static class IndexInfo {

        /** 開始地点 */
        int startIndex = 0;

        /** 終端位置 */
        int endIndex = 0;

        /**
         * One instance is shared by every recursion level of the infix check. startIndex tells a
         * nested call where to begin, and that call writes back endIndex as the index of the )
         * that closed it.
         */
        IndexInfo(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

}
