/*
 * ActiveJDBC model for the product_prilozi table, with no added behaviour.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("product_prilozi")
public class ProductPrilog extends Model {
}
