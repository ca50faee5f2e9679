package kd.ebg.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The tests' data: records saved through the data stand-in, a bank's login, accounts, tasks and receipt settings,
 *  the bank's receipt folder, list rows selected by record, a local port nothing listens on. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Saves a new record of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Reads field/value pairs two at a time. An odd count throws
        // ArrayIndexOutOfBoundsException on the last field.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A bank, its login "<number>-1" and the receipt accounts on that login, of the tenant: bank, login, accounts. */
    public static DynamicObject[] bank(String number, String tenant, String... accounts) {
        // Slots 0 and 1 hold the bank and the login, and accounts follow from slot 2. Two accounts
        // give an array of length 4.
        DynamicObject[] made = new DynamicObject[accounts.length + 2];
        made[0] = save("aqap_bank", "number", number, "name", number);
        made[1] = save("aqap_bank_login", "number", number + "-1", "group", made[0], "custom_id", tenant);
        for (int i = 0; i < accounts.length; i++) {
            made[i + 2] = save("aqap_bank_acnt", "number", accounts[i], "group", made[0], "bank_login", made[1],
                    "custom_id", tenant);
        }
        return made;
    }

    /** A task of the entity (receipt or statement download task) of the account's bank, login and tenant on the day. */
    public static DynamicObject task(String entity, DynamicObject acnt, LocalDate day, Object... more) {
        // The five fixed pairs fill slots 0 to 9, and the extra pairs are copied in from slot 10.
        // Fields are set in order, so an extra pair for the same field overrides the fixed one.
        Object[] all = Arrays.copyOf(new Object[]{"acc_no", acnt, "bank_version", acnt.get("group"), "bank_login",
                acnt.get("bank_login"), "trans_date", Date.valueOf(day), "custom_id", acnt.getString("custom_id")},
                10 + more.length);
        System.arraycopy(more, 0, all, 10, more.length);
        return save(entity, all);
    }

    /** The receipt settings of a bank login (aqap_bank_login_config rows), as id/value pairs. */
    public static void config(String login, String bankVersion, String... idsAndValues) {
        // Saves one settings row per id/value pair, each with config_type "receipt".
        for (int i = 0; i < idsAndValues.length; i += 2) {
            save("aqap_bank_login_config", "number", login, "bank_config_id", idsAndValues[i], "bank_config_value",
                    idsAndValues[i + 1], "bank_version_id", bankVersion, "config_type", "receipt");
        }
    }

    /** The bank's folder <root>/<accNo>/<yyyyMMdd>/: receipts.json and the files (text "receipt <file>"). */
    public static void bankFolder(Path root, String accNo, LocalDate day, String receiptsJson, String... files)
            throws IOException {
        // The day folder uses the basic ISO form: 2024-05-10 becomes 20240510.
        Path dir = Files.createDirectories(root.resolve(accNo).resolve(day.format(DateTimeFormatter.BASIC_ISO_DATE)));
        Files.write(dir.resolve("receipts.json"), receiptsJson.getBytes(StandardCharsets.UTF_8));
        for (String file : files) {
            Files.write(dir.resolve(file), ("receipt " + file).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Selects the list rows of the records, every one of them listed. */
    public static void select(ListView list, DynamicObject... records) {
        List<Object> ids = Arrays.stream(records).map(r -> r.get("id")).toList();
        list.select(IntStream.range(0, list.getRows().size())
                .filter(i -> ids.contains(list.getRows().get(i).get("id"))).toArray());
        // Fails here when a record is not among the list rows, instead of silently selecting
        // fewer.
        assertEquals(records.length, list.getSelected().size());
    }

    /**
     * The socket is closed on return, leaving the port free with nothing listening on it.
     */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
