/*
 * Wraps a product group with a lazily loaded, mutable product list, which UgoDesktopView sorts in
 * place.
 */
package rs.nom.dev.ugo.umodels;

import java.util.ArrayList;
import java.util.List;

import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;

public class UProductGroup {

	public final ProductGroup model;
	private List<Product> products;

	public UProductGroup(ProductGroup model) {
		this.model = model;
	}

	/** The group's products, loaded once and kept (sortable) until clearProducts(). */
	public List<Product> getProducts() {
		if (products == null) {
			products = new ArrayList<>(Product.<Product>where("product_group_id=?", model.getId()));
		}
		return products;
	}

	/**
	 * The next getProducts call reads the group's products from the database again.
	 */
	public void clearProducts() {
		products = null;
	}
}
