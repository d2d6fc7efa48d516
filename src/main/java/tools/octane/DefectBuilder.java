package tools.octane;

import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.model.EntityModel;
import com.hpe.adm.nga.sdk.model.MultiReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.ReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.StringFieldModel;

/**
 * Construye la entidad de un defecto de ALM Octane: nombre, fase, descripcion y modulos de
 * aplicacion. El workspace no va en la entidad: lo da la URL de la lista a la que se envia.
 */
public class DefectBuilder {

	private final EntityModel defecto = new EntityModel("type", "defect");

	public DefectBuilder(String nombre, String workspaceId, String fase) {
		defecto.setValue(new StringFieldModel("name", nombre));
		defecto.setValue(new ReferenceFieldModel("phase", referencia("phase", fase)));
	}

	public DefectBuilder description(String descripcion) {
		defecto.setValue(new StringFieldModel("description", descripcion));
		return this;
	}

	public DefectBuilder applicationModules(OctaneCollection<EntityModel> modulos) {
		defecto.setValue(new MultiReferenceFieldModel("application_modules", modulos));
		return this;
	}

	public EntityModel build() {
		return defecto;
	}

	// Referencia reducida a tipo e id
	static EntityModel referencia(String tipo, String id) {
		EntityModel ref = new EntityModel("type", tipo);
		ref.setValue(new StringFieldModel("id", id));
		return ref;
	}
}
