/*
 * Integration tests of LicManager against a live database whose URL and user come from system
 * properties. Each test seeds rows through execute, runs LicManager, and checks either the lines
 * captured by printed or the text of the thrown exception. cleanUp runs after every test, deletes
 * performers 9001 and 9002 and resets sysproperty.licjs to null, so each test starts with no
 * stored licence.
 */
package App;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

// Тесты через локальную БД и заглушку ЛК, запущенные stubs/start (настройки из pom.xml).
class LicManagerTest {

    private static Connection connect() throws Exception {
        // No password is passed. Each call opens a fresh connection, which the caller must close.
        return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), null);
    }

    private static void execute(final String a_sql, final Object... a_values) throws Exception {
        try (Connection con = connect(); PreparedStatement pstm = con.prepareStatement(a_sql)) {
            for (int i = 0; i < a_values.length; i++) {
                // JDBC placeholders are 1-based, so value i binds to placeholder i + 1.
                pstm.setObject(i + 1, a_values[i]);
            }
            pstm.executeUpdate();
        }
    }

    // Строки, напечатанные в System.out за время a_job.
    private static List<String> printed(final Executable a_job) throws Throwable {
        // The original stream is kept so that finally restores it even when the job throws;
        // otherwise later output would go into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush plus UTF-8 on both the writing and decoding sides keeps Cyrillic text intact.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            a_job.execute();
        } finally {
            System.setOut(out);
        }
        // lines() drops the terminators, so each println becomes one list element.
        return buffer.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @AfterEach
    void cleanUp() throws Exception {
        execute("DELETE FROM d_performer WHERE id IN (?, ?)", 9001, 9002);
        // The cast makes null a single vararg element; a bare null would arrive as a null array,
        // and a_values.length would throw.
        execute("UPDATE sysproperty SET licjs = ?", (Object) null);
    }

    @Test
    void encryptThenDecryptGivesTextBack() throws Exception {
        String text = "Лицензия: расчет КВ";
        String encrypted = LicManager.encrypt(text, "пароль", "соль");
        // This only proves that the plain words do not survive in the ciphertext; the round trip
        // below uses the same password and salt.
        assertFalse(encrypted.contains("Лицензия"));
        assertEquals(text, LicManager.decrypt(encrypted, "пароль", "соль"));
    }

    @Test
    void printJsonObjectPrintsNestedKeys() throws Throwable {
        JSONObject inner = new JSONObject().put("c", "значение");
        JSONObject outer = new JSONObject().put("a", 1).put("b", inner);
        List<String> lines = printed(() -> LicManager.printJsonObject(outer));
        // Three lines show recursion: b is printed whole, then its nested key c is printed on its
        // own line.
        assertEquals(3, lines.size());
        assertTrue(lines.contains("key: a value: 1"));
        assertTrue(lines.contains("key: b value: " + inner));
        assertTrue(lines.contains("key: c value: значение"));
    }

    @Test
    void mainWithoutLicenceAllowsPerformer() throws Throwable {
        execute("INSERT INTO d_performer (id, inn, d_name) VALUES (?, ?, ?)", 9001, "1234567890", "Исполнитель 1");
        execute("INSERT INTO d_performer (id, inn, d_name) VALUES (?, ?, ?)", 9002, "0987654321", "Исполнитель 2");
        List<String> lines = printed(() -> LicManager.main(new String[0]));
        // With licjs null, main still reaches the performer check and allows the first seeded INN.
        assertTrue(lines.contains("Онлайн лицензия не активна."), lines.toString());
        assertTrue(lines.contains("1234567890-> Доступ разрешен."), lines.toString());
        assertTrue(lines.contains("Выполнение успешно завершено."), lines.toString());
    }

    @Test
    void mainStopsOnUndecryptableLicence() throws Throwable {
        // licjs holds text that decryption cannot turn into a licence.
        execute("UPDATE sysproperty SET licjs = ?", "AAAA");
        List<String> lines = printed(() -> LicManager.main(new String[0]));
        // The load error follows the stop message with no space between them, and .+ requires the
        // reason to be non-empty.
        assertTrue(lines.stream().anyMatch(l -> l.matches("Выполнение остановлено\\.Загрузка: .+")), lines.toString());
        assertFalse(lines.contains("Выполнение успешно завершено."), lines.toString());
    }

    @Test
    void getLicenseRefusedByLk() throws Exception {
        try (Connection con = connect(); Statement stm = con.createStatement()) {
            Exception ex = assertThrows(Exception.class, () -> LicManager.getLicense(stm));
            // The 403 refusal surfaces as this message, and licjs stays null, so a refused request
            // stores nothing.
            assertEquals("Выполнение запроса в ЛК: Ответ сервера:[403 Forbidden]", ex.getMessage());
            ResultSet rs = stm.executeQuery("SELECT licjs FROM sysproperty");
            assertTrue(rs.next());
            assertNull(rs.getString("licjs"));

            // With autocommit off, the delete runs inside a transaction that rollback undoes. stm
            // belongs to con, so getLicense sees the empty table and fails on the missing db_id.
            con.setAutoCommit(false);
            stm.executeUpdate("DELETE FROM sysproperty");
            ex = assertThrows(Exception.class, () -> LicManager.getLicense(stm));
            assertEquals("Отсутствует значение db_id.", ex.getMessage());
            con.rollback();
        }
    }
}
