/*
 * Holds one formula token or one cell value; each constructor fills only the fields for its kind
 * and leaves the rest null, so the type tells which getter carries data.
 */
package jp.co.torratec.jpicosheet.core;

import java.math.BigDecimal;

/**
 * One part of a formula, or a cell's value: a number, a text, a reference, an operator or an error.
 */
public class Element {

    /** 要素の種類 */
    public enum ElementType {
        NUMBER, STRING, DATE, REFERENCE, GROUP_REFERENCE, TABLE_REFERENCE, OPERATOR, ERROR, EMPTY
    }

    /** エラーの種類 */
    public enum ErrorType {
        INVALID_FORMULA, INVALID_REFERENCES, CIRCULAR_REFERENCE, DIVIDE_BY_ZERO, WRONG_VALUE
    }

    /** オペレータ */
    public enum Operator {
        /**
         * Priorities order binding: unary signs 3, times and divide 2, plus and minus 1;
         * parentheses, function and comma sit at 0.
         */
        PLUS(1), MINUS(1), TIMES(2), DIVIDE(2), UNARY_PLUS(3), UNARY_MINUS(3),
        LEFT_PARENTHESIS(0), RIGHT_PARENTHESIS(0), FUNCTION(0), COMMA(0);

        /** 優先度 */
        private final int _priority;

        private Operator(int priority) {
            _priority = priority;
        }

        /**
         * 優先度を比較する
         * @param incoming これから来るオペレータ
         * @return このスタック上のオペレータを先に出力すべきなら0以上
         */
        public int evalPriority(Operator incoming) {
            // For example, TIMES on the stack against an incoming PLUS gives 2-1=1, which is at
            // least 0, so TIMES is output first; PLUS against TIMES gives -1.
            return(_priority - incoming._priority);
        }
    }

    private ElementType _type;
    private Operator _operator;
    private BigDecimal _number;
    private String _text;
    private ErrorType _errorType;

    Element(ElementType type) {
        _type = type;
    }

    Element(ElementType type, Operator operator) {
        this(type, operator, null);
    }

    /** 関数の場合、textは関数名 */
    Element(ElementType type, Operator operator, String text) {
        _type = type;
        _operator = operator;
        _text = text;
    }

    Element(ElementType type, BigDecimal number) {
        _type = type;
        _number = number;
    }

    /**
     * The text carries a string, a cell reference name or a group name, and getText reads it back.
     */
    Element(ElementType type, String text) {
        _type = type;
        _text = text;
    }

    Element(ElementType type, ErrorType errorType) {
        _type = type;
        _errorType = errorType;
    }

    public ElementType getType() {
        return(_type);
    }

    /** オペレータ以外ではnull */
    public Operator getOperator() {
        return(_operator);
    }

    /**
     * Only the BigDecimal constructor sets this, so for text it is null; Calculator's toNumber
     * reads that as no number and gives WRONG_VALUE.
     */
    public BigDecimal getNumber() {
        return(_number);
    }

    public String getText() {
        return(_text);
    }

    /**
     * Null unless the element was built with an ErrorType.
     */
    public ErrorType getErrorType() {
        return(_errorType);
    }
}
