/*
 * Tests the server end to end by running it inside the test process and talking to it over a
 * socket. Each request is an operation name written with writeUTF, followed by its arguments.
 * Replies are either a UTF message or an int count followed by that many names. Each test gets a
 * fresh connection from connect, closed again in disconnect, and logs in under a unique name so
 * user folders under "dirs" never collide. Several tests expect the server to end the connection,
 * seen as read returning -1, after logout, refused input or an upload cut short.
 */
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Тесты сервера: клиент подключается к запущенному {@link Server} и выполняет операции по сети
 */
class ServerTest {

    /** Сокет клиента **/
    private Socket socket;
    /** Входной поток клиента **/
    private DataInputStream inputStream;
    /** Выходной поток клиента **/
    private DataOutputStream outputStream;

    @BeforeAll
    static void startServer() {
        // Server.main runs on its own thread so the test thread stays free, and its checked
        // IOException is rethrown unchecked because a Runnable lambda cannot throw it.
        final Thread server = new Thread(() -> {
            try {
                Server.main(new String[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A daemon thread does not keep the JVM alive, so the test run can end while the server is
        // still accepting.
        server.setDaemon(true);
        server.start();
    }

    @BeforeEach
    void connect() throws Exception {
        // Ждем, пока сервер начнет принимать подключения
        for (int attempt = 1; socket == null; attempt++) {
            try {
                socket = new Socket(Constants.HOST, Constants.PORT);
            } catch (ConnectException e) {
                // Fifty attempts with 100 ms pauses give the server about five seconds to start;
                // the fiftieth refusal is rethrown and fails the test.
                if (attempt == 50) throw e;
                Thread.sleep(100);
            }
        }
        // Незакрытое сервером подключение должно приводить к ошибке, а не к зависанию
        socket.setSoTimeout(5000);
        inputStream = new DataInputStream(socket.getInputStream());
        outputStream = new DataOutputStream(socket.getOutputStream());
    }

    @AfterEach
    void disconnect() throws IOException {
        socket.close();
    }

    @Test
    void loginCreatesEmptyUserDir() throws IOException {
        final Path userDir = login("login");

        assertTrue(Files.isDirectory(userDir));
        assertEquals(List.of(), filesList());
        assertFalse(isOpen(userDir));
    }

    @Test
    void sendFileStoresBytesLargerThanBuffer() throws IOException {
        final Path userDir = login("send");
        // 1048576 + 12345 = 1060921 bytes, which cannot fit in a buffer of up to 1 MiB. The seed 0
        // makes the random content the same on every run.
        final byte[] data = new byte[1024 * 1024 + 12345];
        new Random(0).nextBytes(data);

        assertEquals("Файл скопирован", sendFile("big.bin", data));
        assertArrayEquals(data, Files.readAllBytes(userDir.resolve("big.bin")));
        assertEquals(List.of("big.bin"), filesList());
    }

    @Test
    void sendFileCutShortClosesConnectionAndFile() throws IOException {
        final Path userDir = login("cut");
        // The header promises 100 bytes but only 10 follow, and shutdownOutput makes the server
        // hit end of stream in the middle of the file.
        outputStream.writeUTF(TypeOperation.SEND_FILE.name());
        outputStream.writeUTF("part.bin");
        outputStream.writeLong(100);
        outputStream.write(new byte[10]);
        socket.shutdownOutput();

        assertEquals(-1, inputStream.read());
        // toRealPath inside isOpen throws if part.bin was never created, so this also requires the
        // partial file to exist on disk.
        assertFalse(isOpen(userDir.resolve("part.bin")));
    }

    @Test
    void deleteFileRemovesExistingOnly() throws IOException {
        final Path userDir = login("delete");
        sendFile("a.txt", new byte[] {1, 2, 3});

        assertEquals("Удаление файла успешно завершено", deleteFile("a.txt"));
        assertFalse(Files.exists(userDir.resolve("a.txt")));
        // Deleting the same name a second time must report the missing file rather than succeed
        // again.
        assertEquals("Такого файла нет", deleteFile("a.txt"));
    }

    @Test
    void logoutClosesConnection() throws IOException {
        login("logout");
        outputStream.writeUTF(TypeOperation.LOGOUT.name());
        outputStream.flush();

        assertEquals(-1, inputStream.read());
    }

    @Test
    void refusedLoginClosesConnection() throws IOException {
        outputStream.writeUTF(TypeOperation.LOGIN.name());
        // ".." would point outside the folder of a user. A refused login gets no message, only a
        // closed connection.
        outputStream.writeUTF("..");
        outputStream.flush();

        assertEquals(-1, inputStream.read());
    }

    @Test
    void refusedSendFileClosesConnection() throws IOException {
        final Path userDir = login("outside");
        outputStream.writeUTF(TypeOperation.SEND_FILE.name());
        outputStream.writeUTF("../x");
        outputStream.flush();

        assertEquals(-1, inputStream.read());
        // resolveSibling points at "dirs/x", the place "../x" would have landed.
        assertFalse(Files.exists(userDir.resolveSibling("x")));
    }

    @Test
    void deleteEmptyNameKeepsUserDir() throws IOException {
        final Path userDir = login("empty");

        // An empty name resolves to the user folder itself, so the folder must survive the
        // request.
        assertEquals("Такого файла нет", deleteFile(""));
        assertTrue(Files.isDirectory(userDir));
    }

    /**
     * Вход под новым уникальным именем пользователя
     *
     * @param prefix Начало имени пользователя
     * @return Папка пользователя
     */
    private Path login(String prefix) throws IOException {
        // The nanoTime suffix keeps names distinct between tests and between runs, so every login
        // starts with an empty folder.
        final String name = prefix + System.nanoTime();
        outputStream.writeUTF(TypeOperation.LOGIN.name());
        outputStream.writeUTF(name);
        // Ответа на вход нет: дожидаемся создания папки через список файлов
        filesList();
        return Paths.get("dirs", name);
    }

    /**
     * Проверка, открыт ли путь в этом процессе: сервер работает в том же процессе, что и тесты
     *
     * @param path Проверяемый путь
     * @return true, если на путь указывает открытый дескриптор
     */
    private static boolean isOpen(Path path) throws IOException {
        // Each entry in /proc/self/fd, which exists on Linux, is a symbolic link to the real path
        // of an open file, so the target is normalised the same way before comparing.
        final Path target = path.toRealPath();
        try (final Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(target);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link, so an
                    // unreadable entry counts as not matching.
                    return false;
                }
            });
        }
    }

    private List<String> filesList() throws IOException {
        outputStream.writeUTF(TypeOperation.FILES_LIST.name());
        outputStream.flush();
        final List<String> names = new ArrayList<>();
        // A count of zero or less gives an empty list without reading any names.
        for (int count = inputStream.readInt(); count > 0; count--) {
            names.add(inputStream.readUTF());
        }
        return names;
    }

    private String sendFile(String fileName, byte[] data) throws IOException {
        outputStream.writeUTF(TypeOperation.SEND_FILE.name());
        outputStream.writeUTF(fileName);
        // The length goes first as a long, so the server knows where the file bytes end within the
        // stream.
        outputStream.writeLong(data.length);
        outputStream.write(data);
        outputStream.flush();
        return inputStream.readUTF();
    }

    private String deleteFile(String fileName) throws IOException {
        outputStream.writeUTF(TypeOperation.DELETE_FILE.name());
        outputStream.writeUTF(fileName);
        outputStream.flush();
        return inputStream.readUTF();
    }
}
