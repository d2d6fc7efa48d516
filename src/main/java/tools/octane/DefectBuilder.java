package tools.octane;

import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.model.EntityModel;

public class DefectBuilder {

	public DefectBuilder(String nombre, String workspaceId, String fase) {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public DefectBuilder description(String descripcion) {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public DefectBuilder applicationModules(OctaneCollection<EntityModel> modulos) {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public EntityModel build() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
