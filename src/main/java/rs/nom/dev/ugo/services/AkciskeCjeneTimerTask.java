package rs.nom.dev.ugo.services;

import java.util.TimerTask;

import org.javalite.activejdbc.Base;

/** Sets each product's price to its running promotion's (akcijske_cijene), else to its regular price. */
public class AkciskeCjeneTimerTask extends TimerTask {

	@Override
	public void run() {
		try {
			// ActiveJDBC connections belong to a thread; the timer thread opens one on its first
			// run and keeps it.
			if (!Base.hasConnection()) {
				Base.open(DBConnectionPool.INSTANCE.connectionPool);
			}
			// Both ends count as running; among overlapping promotions the highest id wins, with
			// none running the price goes back to regular_price.
			Base.exec("UPDATE products p SET price = COALESCE((SELECT a.price FROM akcijske_cijene a WHERE a.product_id = p.id"
					+ " AND NOW() BETWEEN a.starts AND a.ends ORDER BY a.id DESC LIMIT 1), p.regular_price)");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
