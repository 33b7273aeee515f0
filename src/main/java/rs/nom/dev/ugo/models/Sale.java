package rs.nom.dev.ugo.models;

import java.util.List;

import org.javalite.activejdbc.Model;

public class Sale extends Model {

	/** Sales without a fiscal id (jir), oldest first. */
	@Deprecated
	public static List<Sale> getNonFiscalized() {
		// Sales of every register come back, not only this one's.
		return Sale.where("jir IS NULL ORDER BY date");
	}
}
