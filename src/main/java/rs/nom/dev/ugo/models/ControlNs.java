/*
 * ActiveJDBC model mapped to the control_ns table, with no added behaviour.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("control_ns")
public class ControlNs extends Model {
}
