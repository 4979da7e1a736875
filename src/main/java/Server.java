/*
 * Runs a file-storage server that accepts socket connections and hands each client to a pooled
 * worker. The worker reads text commands with readUTF and answers over a DataOutputStream. A
 * session normally starts with LOGIN, which stores the login for that connection and creates its
 * folder under "dirs". FILES_LIST, DELETE_FILE and SEND_FILE then work inside that folder, after
 * each client file name is normalized and checked to lie below it. Any IOException, including end
 * of stream or a rejected name, ends the session and closes the socket.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Сервер обмена файлами с клиентами
 */
public class Server {

    public static void main(String[] args) throws IOException {
        // The port comes from Constants.PORT, and try-with-resources closes the listening socket
        // if accept throws.
        try (final ServerSocket socket = new ServerSocket(Constants.PORT)) {
            // With four threads, at most four clients are served at once; other accepted sockets
            // wait in the executor queue until a worker finishes its session.
            final ExecutorService executorService = Executors.newFixedThreadPool(4);
            while (!socket.isClosed()) {
                final Socket client = socket.accept();
                // The worker is passed as a Runnable, so its run method executes on a pool thread.
                executorService.execute(new FileDownloadThread(client));
            }
            executorService.shutdown();
        }
    }

    /**
     * Поток обработки файловых операций клиента
     */
    private static class FileDownloadThread extends Thread {

        /** Корневая папка файлового хранилища **/
        public static final String ROOT_PATH = "dirs";

        /** Сокет вызывающего клиента **/
        private Socket client;
        /** Логин клиента **/
        private String loginValue;

        public FileDownloadThread(Socket client) {
            this.client = client;
            setDaemon(true);
        }

        @Override
        public void run() {
            // Binding the socket as a resource closes it on every exit from the loop, including
            // exceptions.
            try (final Socket socket = client) {
                final DataInputStream inputStream = new DataInputStream(client.getInputStream());
                final DataOutputStream outputStream = new DataOutputStream(client.getOutputStream());

                // Each pass reads one command. A name that matches no branch is skipped, and the
                // loop ends only by the LOGOUT return or by an exception such as EOFException when
                // the client disconnects.
                while (true) {
                    final String typeOperation = inputStream.readUTF();

                    // Обработка сообщений о входе клиента
                    if (TypeOperation.LOGIN.name().equals(typeOperation)) {
                        login(inputStream);
                        continue;
                    }

                    // Обработка сообщений о выходе клиента
                    if (TypeOperation.LOGOUT.name().equals(typeOperation)) {
                        // Closing the streams also closes the socket, so the later close from
                        // try-with-resources has no effect.
                        inputStream.close();
                        outputStream.close();
                        client.close();
                        return;
                    }

                    // Обработка сообщений пользователя
                    if (TypeOperation.FILES_LIST.name().equals(typeOperation)) {
                        getFilesList(outputStream);
                        continue;
                    }
                    if (TypeOperation.DELETE_FILE.name().equals(typeOperation)) {
                        deleteFile(inputStream, outputStream);
                        continue;
                    }
                    if (TypeOperation.SEND_FILE.name().equals(typeOperation)) {
                        sendFile(inputStream, outputStream);
                    }
                }
            } catch (IOException ignore) {
            }
        }

        /**
         * Инициализация хранилища пользователя
         *
         * @param inputStream Входной поток
         * @throws IOException Исключение ввода-вывода
         */
        private void login(DataInputStream inputStream) throws IOException {
            // LOGIN carries one UTF string, the login.
            final String value = inputStream.readUTF();
            final Path root = Paths.get(ROOT_PATH).toAbsolutePath().normalize();
            // The login is checked as a path: "../x" normalizes to a folder beside "dirs", and ""
            // or "." normalizes to "dirs" itself, so both are rejected. startsWith compares whole
            // path components, so "dirs2" does not count as inside "dirs".
            final Path userDir = Paths.get(ROOT_PATH + "/" + value + "/").toAbsolutePath().normalize();
            if (!userDir.startsWith(root) || userDir.equals(root)) {
                throw new IOException("Недопустимое имя пользователя");
            }
            loginValue = value;

            final Path path = Paths.get(ROOT_PATH + "/" + loginValue + "/");
            // Creates the user folder on first login and keeps any files already in it.
            if (!Files.exists(path)) Files.createDirectories(path);
        }

        /**
         * Получение списка доступных файлов
         *
         * @param outputStream Выходной поток сообщений
         * @throws IOException Исключение ввода-вывода
         */
        private void getFilesList(DataOutputStream outputStream) throws IOException {
            // The reply is an int count followed by one UTF string per name.
            final Path path = Paths.get(ROOT_PATH + "/" + loginValue + "/");
            List<String> filesName;
            // Files.list returns only direct entries, subfolders included, and throws if the
            // folder is missing. Closing the stream releases the directory handle.
            try (final Stream<Path> files = Files.list(path)) {
                filesName = files.map(Path::getFileName).map(Path::toString).collect(Collectors.toList());
            }

            // Сообщаем сколько будем передавать файлов
            outputStream.writeInt(filesName.size());
            // Передаем названия файлов
            filesName.forEach(fileName -> {
                try {
                    outputStream.writeUTF(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            outputStream.flush();
        }

        /**
         * Удаление файла
         *
         * @param inputStream Входной поток сообщений
         * @param outputStream Выходной поток сообщений
         * @throws IOException Исключение ввода-вывода
         */
        private void deleteFile(DataInputStream inputStream, DataOutputStream outputStream) throws IOException {
            // The request is a UTF file name, and the reply is one UTF status string.
            final String fileName = inputStream.readUTF();
            final Path path = Paths.get(ROOT_PATH + "/" + loginValue + "/" + fileName);

            // Удаление если такой файл существует
            if (isInsideUserDir(path) && Files.exists(path)) {
                // Files.delete throws for a non-empty folder, which ends the session.
                Files.delete(path);
                outputStream.writeUTF("Удаление файла успешно завершено");
            } else {
                outputStream.writeUTF("Такого файла нет");
            }

            outputStream.flush();
        }

        /**
         * Загрузка файла
         *
         * @param inputStream Входной поток сообщений
         * @param outputStream Выходной поток сообщений
         * @throws IOException Исключение ввода-вывода
         */
        private void sendFile(DataInputStream inputStream, DataOutputStream outputStream) throws IOException {
            // The request is a UTF name, a long byte count, then exactly that many bytes; the
            // reply is one UTF status string.
            final String fileName = inputStream.readUTF();
            final Path path = Paths.get(ROOT_PATH + "/" + loginValue + "/" + fileName);
            if (!isInsideUserDir(path)) {
                throw new IOException("Недопустимое имя файла");
            }
            // This creates or overwrites the file, and a name whose subfolder does not exist
            // throws and ends the session.
            try (final FileOutputStream fileOutputStream = new FileOutputStream(path.toFile())) {
                // Количество передаваемых байт
                long fileSize = inputStream.readLong();
                // Буфер чтения размером 1Мбайт
                final byte[] buffer = new byte[1024 * 1024];

                // Загружаем пакетами не более 1Мбайт, не читая дальше конца файла
                while (fileSize > 0) {
                    // The min keeps the read from taking bytes of the next command, and the cast
                    // is lossless because the value never exceeds 1048576. For example, 2500000
                    // bytes are requested as 1048576, 1048576, then 402848; a shorter read just
                    // makes the loop repeat.
                    final int countRead = inputStream.read(buffer, 0, (int) Math.min(buffer.length, fileSize));
                    // A result of -1 means the stream ended before fileSize reached zero.
                    if (countRead < 0) {
                        throw new EOFException("Соединение закрыто до конца файла");
                    }
                    fileSize -= countRead;
                    fileOutputStream.write(buffer, 0, countRead);
                    fileOutputStream.flush();
                }
            }

            outputStream.writeUTF("Файл скопирован");
            outputStream.flush();
        }

        /**
         * Проверка, что путь не выходит за пределы хранилища пользователя
         *
         * @param path Проверяемый путь
         * @return true, если путь лежит внутри папки пользователя
         */
        private boolean isInsideUserDir(Path path) {
            // This repeats the login check, so a login that resolves to the root or outside it
            // makes every name fail.
            final Path root = Paths.get(ROOT_PATH).toAbsolutePath().normalize();
            final Path userDir = Paths.get(ROOT_PATH + "/" + loginValue + "/").toAbsolutePath().normalize();
            if (!userDir.startsWith(root) || userDir.equals(root)) {
                return false;
            }
            final Path normalized = path.toAbsolutePath().normalize();
            // Only paths strictly below the user folder pass. "a.txt" and nested "sub/a.txt" pass,
            // while "" or "." resolves to the folder itself and "../b" leaves it, so both are
            // rejected.
            return normalized.startsWith(userDir) && !normalized.equals(userDir);
        }
    }
}
