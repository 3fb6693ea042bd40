package com.welleza.mule.rdf.jena.filters;

public class InconsistencyFilter extends ConsistencyFilter {

	@Override
	public boolean accept(Object payload) {
		// Negates every parent rejection, so wrong payload types and validation errors are
		// accepted as well.
		return !super.accept(payload);
	}
}
