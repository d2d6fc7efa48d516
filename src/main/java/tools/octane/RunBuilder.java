package tools.octane;

import com.hpe.adm.nga.sdk.model.EntityModel;
import com.hpe.adm.nga.sdk.model.ReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.StringFieldModel;

/**
 * Construye la entidad de una Suite Run de ALM Octane: nombre, estado nativo, release y Test
 * Suite de la que es ejecucion. Sin release, la Suite Run se crea sin ella.
 */
public class RunBuilder {

	private final EntityModel run = new EntityModel();

	public RunBuilder(String nombre, String estadoNativo, String releaseId, EntityModel testSuite) {
		run.setValue(new StringFieldModel("name", nombre));
		run.setValue(new ReferenceFieldModel("native_status", DefectBuilder.referencia("list_node", estadoNativo)));
		if (releaseId != null && !releaseId.isEmpty()) {
			run.setValue(new ReferenceFieldModel("release", DefectBuilder.referencia("release", releaseId)));
		}
		run.setValue(new ReferenceFieldModel("test", DefectBuilder.referencia("test", testSuite.getId())));
	}

	public EntityModel build() {
		return run;
	}
}
