/*
 * ActiveJDBC model of payment types; cash sales store the ID_CASH id.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

public class PaymentType extends Model {

	public static final long ID_CASH = 1;
}
