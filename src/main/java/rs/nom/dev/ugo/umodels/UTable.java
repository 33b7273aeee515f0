package rs.nom.dev.ugo.umodels;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Stol;
import rs.nom.dev.ugo.util.Language;

/** A dining table with its open order, as a Swing table model of the order's items. */
public class UTable extends AbstractTableModel {

	private static final String[] COLUMNS = { "Artikal", "Kolicina", "NN", "Iznos" };
	public final Stol model;
	public Order order;

	public UTable(Stol model) {
		this.model = model;
		// Every UTable loads its order when made, creating one where the table has none.
		reloadOrder();
	}

	/** The table's newest order (made when there is none) with its unpaid items. */
	public void reloadOrder() {
		// The newest order by id is the open one; prodaj starts a new one to empty the table.
		order = Order.findFirst("table_id=? ORDER BY id DESC", model.getId());
		if (order == null) {
			order = Order.createIt("table_id", model.getId());
		}
		// Items with sale_id set are already paid and stay out.
		order.orders = new ArrayList<>(SaleItem.<SaleItem>where("order_id=? AND sale_id IS NULL ORDER BY id", order.getId()));
		fireTableDataChanged();
	}

	public SaleItem getSaleItem(int row) {
		return order.orders.get(row);
	}

	/** The product's line, or null. */
	public SaleItem getSaleItemPartial(int productId) {
		for (SaleItem si : order.orders) {
			// Returns the product's first line; in restaurant mode there may be several.
			if (si.getInteger("product_id") == productId) {
				return si;
			}
		}
		return null;
	}

	/** In restaurant mode a new line, else the amount is added to the product's line; the price is the product's of the moment. */
	public SaleItem placeOrder(int productId, BigDecimal amount, boolean fire) {
		// In restaurant mode every call makes a new line, so one product can have several.
		SaleItem si = UgoConfig.readBoolGlobal("general.restoranski_mod") ? null : getSaleItemPartial(productId);
		if (si == null) {
			si = SaleItem.createIt("order_id", order.getId(), "product_id", productId, "amount", amount, "amount_sent",
					BigDecimal.ZERO, "discount", BigDecimal.ZERO, "price", Product.findById(productId).get("price"));
			order.orders.add(si);
		} else {
			// amount_sent is untouched, so makeOrderMap later sends only the increase.
			si.set("amount", si.getBigDecimal("amount").add(amount)).saveIt();
		}
		if (fire) {
			// With fire false the caller can make several changes and fire once.
			fireTableDataChanged();
		}
		return si;
	}

	public SaleItem placeOrder(int productId, BigDecimal amount) {
		return placeOrder(productId, amount, true);
	}

	/** Adds to the line's amount; the line is removed when nothing is left, and then false is returned. */
	public boolean addQty(int row, BigDecimal amount, boolean fire) {
		BigDecimal nova = getSaleItem(row).getBigDecimal("amount").add(amount);
		// Zero or below deletes the line, e.g. amount 1 plus -1.
		if (nova.signum() <= 0) {
			removeOrder(row);
			return false;
		}
		getSaleItem(row).set("amount", nova).saveIt();
		if (fire) {
			fireTableDataChanged();
		}
		return true;
	}

	public boolean addQty(int row, BigDecimal amount) {
		return addQty(row, amount, true);
	}

	public void setQty(int row, BigDecimal amount) {
		// Any amount is stored as given, zero or negative included.
		getSaleItem(row).set("amount", amount).saveIt();
		fireTableDataChanged();
	}

	/** Sets the amount sent to the printers, or adds to it. */
	public void setQtyAmountSent(SaleItem si, BigDecimal amount, boolean add) {
		si.set("amount_sent", add ? si.getBigDecimal("amount_sent").add(amount) : amount).saveIt();
		fireTableDataChanged();
	}

	/** Deletes the line's row; the model stays readable for the caller. */
	public void removeOrder(int row) {
		// Gone from the list and the database; the rows after it move up by one.
		SaleItem.delete("id = ?", order.orders.remove(row).getId());
		fireTableDataChanged();
	}

	public BigDecimal getPrice() {
		// Scale 2 so an empty order totals 0.00, like the line totals.
		BigDecimal sum = BigDecimal.ZERO.setScale(2);
		for (SaleItem si : order.orders) {
			sum = sum.add(si.getTotal());
		}
		return sum;
	}

	/**
	 * Printer id to lines {amount, product, comment}: all the amounts, or only those not yet sent, which then count as
	 * sent; all to the given printer, or each to its product's. Null when there is nothing.
	 */
	public HashMap<Integer, List<String[]>> makeOrderMap(boolean all, Integer printerId) {
		HashMap<Integer, List<String[]>> map = new HashMap<>();
		for (SaleItem si : order.orders) {
			// Amount 5 with 3 sent gives 2 to print.
			BigDecimal kol = all ? si.getBigDecimal("amount") : si.getBigDecimal("amount").subtract(si.getBigDecimal("amount_sent"));
			if (kol.signum() > 0) {
				Product p = Product.findById(si.get("product_id"));
				// A given printerId overrides every product's printer_id.
				map.computeIfAbsent(printerId != null ? printerId : p.getInteger("printer_id"), k -> new ArrayList<>())
						.add(new String[] { kol.stripTrailingZeros().toPlainString(), p.getString("name"), si.getString("comment") });
				if (!all) {
					// Sent is set to the whole amount, not added to.
					setQtyAmountSent(si, si.getBigDecimal("amount"), false);
				}
			}
		}
		// null, not an empty map, when there is nothing to print.
		return map.isEmpty() ? null : map;
	}

	@Override
	public int getRowCount() {
		return order.orders.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return Language.get(COLUMNS[column]);
	}

	@Override
	public Object getValueAt(int row, int column) {
		SaleItem si = getSaleItem(row);
		return switch (column) {
		// One product lookup in the database for each name cell drawn.
		case 0 -> Product.findById(si.get("product_id")).get("name");
		case 1 -> si.get("amount");
		// The NN column shows the amount sent so far.
		case 2 -> si.get("amount_sent");
		default -> si.getTotal();
		};
	}
}
