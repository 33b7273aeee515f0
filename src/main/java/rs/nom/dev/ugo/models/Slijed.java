/*
 * ActiveJDBC model for the slijedovi table, with no added behaviour.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("slijedovi")
public class Slijed extends Model {
}
