// Stand-in for the person-change engine's person-parameter builder: after a saved change, makes the person a charger of the org of a new leader position.
package kd.sdk.hr.hpfs.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PersonParamsBuilder {

    /** 新增任职的岗位是负责人岗位（hbpm_positionhr.isleader）时，人员成为该行政组织的负责人（haos_charge） */
    public void setChargePersonByPerChgNew(PerChgBizInfoNew info) {
        List<DynamicObject> newFiles = addNewRows(info, "hspm_ermanfile");
        if (newFiles.isEmpty()) {
            return;
        }
        DynamicObject newFile = newFiles.get(0);
        for (DynamicObject posRel : addNewRows(info, "hrpi_empposorgrel")) {
            DynamicObject[] positions = RepositoryUtils.queryDynamicObjects("hbpm_positionhr", null,
                    new QFilter[]{new QFilter("id", "=", posRel.getLong("position"))});
            QFilter chargeFilter = new QFilter("adminorg", "=", posRel.getLong("adminorg"))
                    .and(new QFilter("person", "=", newFile.getLong("person")));
            if (positions.length == 0 || !positions[0].getBoolean("isleader")
                    || RepositoryUtils.queryDynamicObjects("haos_charge", null, new QFilter[]{chargeFilter}).length > 0) {
                continue;
            }
            DynamicObject charge = new DynamicObject(EntityMetadataCache.getDataEntityType("haos_charge"));
            charge.set("adminorg", posRel.get("adminorg"));
            charge.set("person", newFile.get("person"));
            charge.set("ismain", posRel.getBoolean("isprimary"));
            ORM.create().save("haos_charge", charge);
        }
    }

    private static List<DynamicObject> addNewRows(PerChgBizInfoNew info, String entityNumber) {
        return info.getEntityRecord().get(entityNumber).stream()
                .filter(entry -> ChgModeEnum.ADD_NEW.getChgMode().equals(entry.getChgMode()))
                .map(ChgRecordEntryDto::getDataDy)
                .collect(Collectors.toList());
    }
}
