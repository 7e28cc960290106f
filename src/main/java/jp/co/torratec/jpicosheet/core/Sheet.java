package jp.co.torratec.jpicosheet.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A named sheet of a book, holding cells and groups by name.
 */
public class Sheet {

	private String _name;
	private Book _book;
	private Map<String, Cell> _cells;
	private Map<String, Group> _groups;

	Sheet(String sheetName, Book book) {
		_name = sheetName;
		_book = book;
		_cells = new HashMap<String, Cell>();
		_groups = new HashMap<String, Group>();
	}

	public String getName() {
		return _name;
	}

	public Book getBook() {
		return _book;
	}

	/**
	 * An existing cell of that name is returned as it is.
	 */
	public Cell addCell(String cellName) {
		// Creates the cell only when the name is new, so every caller gets the same Cell instance
		// for a name and nothing already set on it is replaced.
		return _cells.computeIfAbsent(cellName, name -> new Cell(name, this));
	}

	/**
	 * Unlike addCell, a missing name is never created here; it is reported as an exception.
	 */
	public Cell getCell(String cellName) throws ReferenceNotFoundException {
		Cell cell = _cells.get(cellName);
		if (cell == null) {
			throw new ReferenceNotFoundException("cell \"" + cellName + "\" not found in sheet " + _name);
		}
		return cell;
	}

	/**
	 * An invalid group name throws IllegalArgumentException.
	 */
	public Group addGroup(String groupName) {
		// If the mapping function throws, the map keeps no entry for that name.
		return _groups.computeIfAbsent(groupName, name -> new Group(name, this));
	}

	Group getGroup(String groupName) throws ReferenceNotFoundException {
		Group group = _groups.get(groupName);
		if (group == null) {
			throw new ReferenceNotFoundException("group \"" + groupName + "\" not found in sheet " + _name);
		}
		return group;
	}

}
