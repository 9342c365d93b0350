// Stand-in for the host platform's part: an example host run. It reads a JSON file with
// "accounts" (rows of t_bd_account), "stored" (records per entity for the data stand-in) and
// "save" (records per entity being saved), runs the validator of each saved entity and prints
// each record's messages, or ok.
package kd.bos.host;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.opplugin.AccountTableSaveValidator;
import kd.fi.bd.opplugin.AccountTypeSaveValidator;

public class HostRun {
    private static long accountId;

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        JsonNode input = new ObjectMapper().readTree(new File(args[0]));
        for (JsonNode account : input.path("accounts")) {
            addAccount(account.path("accounttableid").asLong(), account.path("level").asInt());
        }
        input.path("stored").fields().forEachRemaining(stored -> stored.getValue()
                .forEach(node -> BusinessDataServiceHelper.save(record(stored.getKey(), node))));
        Iterator<Map.Entry<String, JsonNode>> saves = input.path("save").fields();
        while (saves.hasNext()) {
            Map.Entry<String, JsonNode> save = saves.next();
            List<ExtendedDataEntity> entities = new ArrayList<>();
            save.getValue().forEach(node -> entities.add(new ExtendedDataEntity(record(save.getKey(), node))));
            AbstractValidator validator = validate(save.getKey(), entities.toArray(new ExtendedDataEntity[0]));
            for (ExtendedDataEntity entity : entities) {
                List<String> messages = validator.getMessages(entity);
                out.println(save.getKey() + " " + entity.getBillPkId() + ": "
                        + (messages.isEmpty() ? "ok" : String.join(" ", messages)));
            }
        }
    }

    /** Puts one existing account of a table at a level into t_bd_account. */
    public static void addAccount(long accountTableId, int level) {
        DB.execute(DBRoute.of("fibd"), "insert into t_bd_account (fid, faccounttableid, flevel) values (?, ?, ?)",
                new Object[]{++accountId, accountTableId, level});
    }

    /** Runs the validator that names the entity on the records, marking stored ones as read from the database. */
    public static AbstractValidator validate(String entityName, ExtendedDataEntity[] entities) {
        AbstractValidator validator = Stream.of(new AccountTableSaveValidator(), new AccountTypeSaveValidator())
                .filter(v -> {
                    v.initializeConfiguration();
                    return entityName.equals(v.getEntityKey());
                })
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no validator for " + entityName));
        for (ExtendedDataEntity entity : entities) {
            entity.getDataEntity().getDataEntityState().setFromDatabase(
                    QueryServiceHelper.exists(entityName, new QFilter("id", "=", entity.getBillPkId()).toArray()));
        }
        validator.setDataEntities(entities);
        validator.validate();
        return validator;
    }

    /** A JSON object as a record: nested objects become reference records, arrays entry rows numbered by seq. */
    public static DynamicObject record(String entityName, JsonNode node) {
        DynamicObject record = new DynamicObject(new MainEntityType(entityName));
        node.fields().forEachRemaining(field -> record.set(field.getKey(), value(field.getKey(), field.getValue())));
        return record;
    }

    private static Object value(String name, JsonNode node) {
        if (node.isObject()) {
            return record(name, node);
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (JsonNode rowNode : node) {
                DynamicObject row = record(name, rowNode);
                row.set("seq", rows.size() + 1);
                rows.add(row);
            }
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        return node.isBoolean() ? node.asBoolean() : node.isNull() ? null : node.asText();
    }
}
