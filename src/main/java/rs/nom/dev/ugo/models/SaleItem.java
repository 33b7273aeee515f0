/*
 * ActiveJDBC model of one order line, priced with a percent discount.
 */
package rs.nom.dev.ugo.models;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.javalite.activejdbc.Model;

public class SaleItem extends Model {

	private static final BigDecimal STO = new BigDecimal(100);

	public void updateDisc(BigDecimal discount) {
		set("discount", discount).saveIt();
	}

	/**
	 * Price times amount, less the percent discount, rounded half up to cents: 2.50 x 3 at a
	 * discount of 10 gives 6.75.
	 */
	public BigDecimal getTotal() {
		return getBigDecimal("price").multiply(getBigDecimal("amount")).multiply(STO.subtract(getBigDecimal("discount")))
				.divide(STO, 2, RoundingMode.HALF_UP);
	}
}
