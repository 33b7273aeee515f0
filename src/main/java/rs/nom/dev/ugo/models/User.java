/*
 * ActiveJDBC model of users; a user_level_id of 2 or more passes isAdminOrGazda.
 */
package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

public class User extends Model {

	public boolean isAdminOrGazda() {
		return getInteger("user_level_id") >= 2;
	}
}
