/*
 * Holds a named set of cells from one sheet, keyed by cell name, and keeps the cells that
 * reference the group up to date. Each change to the membership goes through the book's Resolver
 * to find the referencing cells and through the book's Calculator to recalculate them. addCell
 * also re-registers those references under the group's fully qualified name first. Adding a second
 * cell with the same name replaces the first.
 */
package jp.co.torratec.jpicosheet.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * RDBの世界では、グループは、複数のカラムの組が特定の順番でならぶようなリスト構造となる。
 * このクラスは個別のカラムに相当するCellが登録されるリストを管理する。 順序は保持されず、RDBのように名称/順番のみを指定してカラムを一括設定する、といった操作はできない。
 * 必要であれば独自で順序を保持した識別子を登録する列を用意する必要がある。
 * 
 */

public class Group {

	private String _name;
	private Map<String, Cell> _cells; // LinkedHashMapではない
	private Sheet _sheet;

	/**
	 * A group name must end in "@": "total@" is accepted and "total" is rejected by the
	 * constructor.
	 */
	static final String GROUP_NAME_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*@";
	private static Pattern _groupNamePattern = Pattern.compile(GROUP_NAME_PATTERN);

	// 完全限定名フォーマット sheetname!groupname@
	static final String FULLY_QUALIFIED_GROUP_NAME_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*![a-zA-Z_][a-zA-Z0-9_]*@";
	private static Pattern _fullyQualifiedGroupNamePattern = Pattern.compile(FULLY_QUALIFIED_GROUP_NAME_PATTERN);

	Group(String groupName, Sheet sheet) {
		validateGroupName(groupName);
		_name = groupName;
		_sheet = sheet;
		_cells = new HashMap<String, Cell>();
	}

	public String getName() {
		return _name;
	}

	/**
	 * _name already ends in "@", so sheet "s" and group "g@" give "s!g@", the form that
	 * FULLY_QUALIFIED_GROUP_NAME_PATTERN accepts.
	 */
	public String getFullyQualifiedName() {
		return _sheet.getName() + "!" + _name;
	}

	public Group addCell(Cell cell) {
		// A cell from another sheet throws IllegalArgumentException before the group changes.
		if (!_sheet.equals(cell.getSheet())) {
			throw new IllegalArgumentException("\u30b0\u30eb\u30fc\u30d7" + this.getName() + "\u306b\u7570\u306a\u308b\u30b7\u30fc\u30c8"
					+ cell.getSheet() + "\u306b\u5c5e\u3059\u308b\u30bb\u30eb" + cell.getName() + "\u3092\u8ffd\u52a0\u3057\u3088\u3046\u3068\u3057\u307e\u3057\u305f");
		}
		_cells.put(cell.getName(), cell);

		// Every cell that already references this group is registered with the group's fully
		// qualified name again, and only then recalculated.
		Resolver resolver = _sheet.getBook().getResolver();
		Collection<Cell> groupReferencesCells = resolver.getReferencingCells(this);
		for (Cell referencesCell : groupReferencesCells) {
			resolver.registGroupReferences(referencesCell, this.getFullyQualifiedName());
		}

		recalcReferencingCell(this);

		return this;
	}

	/**
	 * Each cell triggers its own recalculation of the referencing cells; if one fails, the cells
	 * before it stay added.
	 */
	public Group addCells(Collection<Cell> cells) {
		Iterator<Cell> iter = cells.iterator();
		while (iter.hasNext()) {
			addCell(iter.next());
		}
		return this;
	}

	public Group addCell(String cellName) throws ReferenceNotFoundException {
		// The name is resolved through the book-wide resolver, so a name that resolves to a cell
		// on another sheet is then rejected by addCell(Cell).
		Resolver resolver = _sheet.getBook().getResolver();
		addCell(resolver.getCell(cellName));
		return this;
	}

	public Group addCells(String[] cellNames) throws ReferenceNotFoundException {
		for (String cellName : cellNames) {
			addCell(cellName);
		}
		return this;
	}

	public Group removeCell(Cell cell) {
		_cells.remove(cell.getName());
		// Referencing cells are recalculated even when the cell was not a member.
		recalcReferencingCell(this);
		return this;
	}

	public Group removeCell(String cellName) {
		try {
			Cell removeCell = _sheet.getCell(cellName);
			removeCell(removeCell);
		} catch (ReferenceNotFoundException e) { // Thrown when cellName is invalid. Ignore it.
		}
		return this;
	}

	public Collection<Cell> getCells() {
		// Returns the map's live values view, so later adds and removes show through it.
		return _cells.values();
	}

	private void validateGroupName(String groupName) throws IllegalArgumentException {
		if (!_groupNamePattern.matcher(groupName).matches()) {
			throw new IllegalArgumentException("invalid group name \"" + groupName + "\"");
		}
	}

	static boolean isValidGroupName(String groupName) {
		return _groupNamePattern.matcher(groupName).matches();
	}

	static boolean isValidFullyQualifiedGroupName(String fullyQualifiedGroupName) {
		return _fullyQualifiedGroupNamePattern.matcher(fullyQualifiedGroupName).matches();
	}

	/**
	 * Marks each cell that references the group as RequireCalculation, then passes it to calc.
	 */
	private void recalcReferencingCell(Group group) {
		// グループが内包するセルが変更されたとき
		// グループ自身は変化しないが、参照元の計算が異なる可能性がある

		// このグループを参照しているセルを再度計算
		Resolver resolver = group._sheet.getBook().getResolver();
		Calculator calculator = group._sheet.getBook().getCalculator();
		Set<Cell> referencingCells = resolver.getReferencingCells(group);
		for (Cell cell : referencingCells) {
			cell.setStatus(Cell.CellStatus.RequireCalculation);
			calculator.calc(cell);
		}
	}

}
