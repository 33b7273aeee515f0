/*
 * ActiveJDBC model for the nacini_pripreme table, with no added behaviour.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("nacini_pripreme")
public class NacinPripreme extends Model {
}
