package rs.nom.dev.ugo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.Stol;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.UTable;

/** One register: its tables, product groups and user; observers are told of every change of a table. */
public class Kasa extends Observable {

	public final int broj;
	private User user;
	public final Map<Integer, UTable> allTables = new LinkedHashMap<>();
	public final Map<Integer, UProductGroup> allProductGroups = new LinkedHashMap<>();
	public UTable selectedTable;

	public Kasa(int broj) {
		this.broj = broj;
		// Ordered by id, and the LinkedHashMap keeps that order for the table buttons and options.
		for (Stol s : Stol.<Stol>findAll().<Stol>orderBy("id")) {
			allTables.put(s.getInteger("id"), new UTable(s));
		}
		for (ProductGroup g : ProductGroup.<ProductGroup>findAll().<ProductGroup>orderBy("id")) {
			allProductGroups.put(g.getInteger("id"), new UProductGroup(g));
		}
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/** Opens the table on this computer (tables.opened) and releases the one it had open. */
	public void selectTable(int id) {
		// The release runs first and skips id, so re-selecting the table this computer already has
		// open never sets it to 0 in between. opened holds the comp.broj of the computer that has
		// the table open.
		Base.exec("UPDATE tables SET opened=0 WHERE opened=? AND id<>?", UgoConfig.readInt("comp.broj"), id);
		Base.exec("UPDATE tables SET opened=? WHERE id=?", UgoConfig.readInt("comp.broj"), id);
		// allTables is filled only in the constructor; an id added to the database later gives
		// null here.
		selectedTable = allTables.get(id);
		selectedTable.reloadOrder();
		notifyObservers(selectedTable);
	}

	/** The tables as options for the waiters' app to pick from. */
	public String getAllTablesSel() {
		StringBuilder sb = new StringBuilder();
		for (UTable t : allTables.values()) {
			sb.append("<option value=\"").append(t.model.getId()).append("\">").append(t.model.getString("name"))
					.append("</option>");
		}
		return sb.toString();
	}

	@Override
	public void notifyObservers(Object arg) {
		// Observable calls its observers only after setChanged(), so every call here reaches them,
		// even with nothing changed.
		setChanged();
		super.notifyObservers(arg);
	}
}
