// Test helper: builds records from lenient JSON as the example host run does, and saves them
// through the validator of their entity as the host joins it.
package kd.fi.bd.opplugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.HostRun;
import kd.bos.servicehelper.BusinessDataServiceHelper;

final class Saves {
    private static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES,
            JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_TRAILING_COMMA).build();

    static void store(String entity, String... records) {
        Stream.of(records).forEach(r -> BusinessDataServiceHelper.save(HostRun.record(entity, read(r))));
    }

    /** The messages of each record, in order. */
    static List<List<String>> save(String entity, String... records) {
        ExtendedDataEntity[] entities = Stream.of(records)
                .map(r -> new ExtendedDataEntity(HostRun.record(entity, read(r)))).toArray(ExtendedDataEntity[]::new);
        AbstractValidator validator = HostRun.validate(entity, entities);
        return Stream.of(entities).map(validator::getMessages).collect(Collectors.toList());
    }

    private static com.fasterxml.jackson.databind.JsonNode read(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
