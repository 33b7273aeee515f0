/*
 * ActiveJDBC model of name/value rows that UgoConfig caches as global settings.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

public class Setting extends Model {
}
