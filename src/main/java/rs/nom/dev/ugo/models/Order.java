package rs.nom.dev.ugo.models;

import java.util.ArrayList;
import java.util.List;

import org.javalite.activejdbc.Model;

/** The open order of a table; orders holds its unpaid items. */
public class Order extends Model {
	/**
	 * A plain field, not a column: saving the model doesn't store it; UTable.reloadOrder fills it.
	 */
	public List<SaleItem> orders = new ArrayList<>();
}
