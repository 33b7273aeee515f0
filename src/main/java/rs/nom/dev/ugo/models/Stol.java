package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

/** A dining table. */
@Table("tables")
public class Stol extends Model {
}
