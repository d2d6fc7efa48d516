package tools.octane;

import com.hpe.adm.nga.sdk.model.EntityModel;

public class RunBuilder {

	public RunBuilder(String nombre, String estadoNativo, String releaseId, EntityModel testSuite) {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public EntityModel build() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
