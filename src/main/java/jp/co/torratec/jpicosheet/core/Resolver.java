package jp.co.torratec.jpicosheet.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.torratec.jpicosheet.core.Element.ElementType;

/**
 * Resolves cell and group names of a book, and keeps which cells refer to which.
 */
class Resolver {

	private Book _book;
	/**
	 * Keyed by the fully qualified name of a cell or group (s!a, s!g@), so a formula may name a
	 * cell before it is added.
	 */
	private Map<String, Set<Cell>> _referencingCells;

	Resolver(Book book) {
		_book = book;
		_referencingCells = new HashMap<String, Set<Cell>>();
	}

	/**
	 * "sheet!name", or a bare name on the book's first sheet.
	 */
	Cell getCell(String cellName) throws ReferenceNotFoundException {
		// Throws NoSuchElementException when the book has no sheets.
		return getCell(cellName, _book.getSheets().iterator().next());
	}

	/**
	 * "sheet!name", or a bare name on the given sheet.
	 */
	Cell getCell(String cellName, Sheet sheet) throws ReferenceNotFoundException {
		// Splits at the first "!", so "s!a" gives sheet s and cell a.
		return getSheet(cellName, sheet).getCell(localName(cellName));
	}

	Group getGroup(String groupName, Sheet sheet) throws ReferenceNotFoundException {
		return getSheet(groupName, sheet).getGroup(localName(groupName));
	}

	Set<Cell> getReferencingCells(Cell cell) {
		return referencingCells(fullyQualifiedName(cell.getName(), cell.getSheet()));
	}

	Set<Cell> getReferencingCells(Group group) {
		return referencingCells(group.getFullyQualifiedName());
	}

	/**
	 * Registers the cell as referring to what its formula names, in place of what it named before.
	 */
	void registReferences(Cell cell) {
		// Dropping the cell from every set first keeps references that the formula no longer names
		// from lingering.
		for (Set<Cell> cells : _referencingCells.values()) {
			cells.remove(cell);
		}
		for (Element elem : cell.getRPN()) {
			if (elem.getType() == ElementType.REFERENCE) {
				referencingCells(fullyQualifiedName(elem.getText(), cell.getSheet())).add(cell);
			} else if (elem.getType() == ElementType.GROUP_REFERENCE) {
				registGroupReferences(cell, elem.getText());
			}
		}
	}

	/**
	 * Registers the cell as referring to the group and to each cell now in it.
	 */
	void registGroupReferences(Cell cell, String groupName) {
		// The group key is registered even when the group is not found, so a group added later
		// still sees this cell.
		referencingCells(fullyQualifiedName(groupName, cell.getSheet())).add(cell);
		try {
			for (Cell groupCell : getGroup(groupName, cell.getSheet()).getCells()) {
				getReferencingCells(groupCell).add(cell);
			}
		} catch (ReferenceNotFoundException e) { // the group may be added later
		}
	}

	private Set<Cell> referencingCells(String fullyQualifiedName) {
		// Plain lookups also create an empty entry. Callers get the stored set itself, so adding
		// to it registers a reference.
		return _referencingCells.computeIfAbsent(fullyQualifiedName, name -> new HashSet<Cell>());
	}

	private Sheet getSheet(String name, Sheet sheet) throws ReferenceNotFoundException {
		int index = name.indexOf('!');
		return index < 0 ? sheet : _book.getSheet(name.substring(0, index));
	}

	private static String localName(String name) {
		return name.substring(name.indexOf('!') + 1);
	}

	private static String fullyQualifiedName(String name, Sheet sheet) {
		// For example "g@" on sheet s gives "s!g@". A name that already holds "!" is kept as it
		// is.
		return name.indexOf('!') < 0 ? sheet.getName() + "!" + name : name;
	}

}
