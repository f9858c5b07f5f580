package com.taobao.fario.beans;

/**
 * Base of the beans that carry a server id. Two models are equal when they have the same non-null
 * id, so lists can skip entries they already hold.
 */
public class BaseModel {
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (id == null || o == null || o.getClass() != getClass())
			return this == o;
		return id.equals(((BaseModel) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? super.hashCode() : id.hashCode();
	}
}
