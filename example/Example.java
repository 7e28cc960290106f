/*
 * Builds one sheet of three dependent cells and prints them, then changes the price so the
 * dependent cells recalculate, then sums a group as cells join it.
 */
import jp.co.torratec.jpicosheet.core.Book;
import jp.co.torratec.jpicosheet.core.Cell;
import jp.co.torratec.jpicosheet.core.Group;
import jp.co.torratec.jpicosheet.core.Sheet;

public class Example {

	public static void main(String[] args) throws Exception {
		Sheet sheet = new Book().addSheet("s");
		Cell price = sheet.addCell("price").setFormula("120");
		// 120*0.1 gives a tax of 12.0 and a total of 132.0; once price becomes 200 they read 20.0
		// and 220.0.
		Cell tax = sheet.addCell("tax").setFormula("price*0.1");
		Cell total = sheet.addCell("total").setFormula("price+tax");
		System.out.println("price " + price.getValue().getNumber() + ", tax " + tax.getValue().getNumber()
				+ ", total " + total.getValue().getNumber());

		// setFormula recalculates price and every cell that refers to it, so tax and total need no
		// call of their own.
		price.setFormula("200");
		System.out.println("price " + price.getValue().getNumber() + ", tax " + tax.getValue().getNumber()
				+ ", total " + total.getValue().getNumber());

		Group items = sheet.addGroup("items@");
		Cell sum = sheet.addCell("sum").setFormula("sum(items@)");
		items.addCell(price);
		System.out.println("sum(items@) " + sum.getValue().getNumber());
		items.addCell(tax);
		System.out.println("sum(items@) after tax joins " + sum.getValue().getNumber());
	}

}
