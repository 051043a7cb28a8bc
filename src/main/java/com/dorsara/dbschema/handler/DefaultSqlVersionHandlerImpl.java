/*
 * Finds the numbered SQL migration files under the configured SQL directory, orders them by the
 * integer after their last "_", and answers version queries against that order. getSortSqlFiles
 * looks the directory up on the class path. For a file URL it reads the directory straight from
 * disk. For a jar URL it copies matching entries to the temp dir. When the class path has no such
 * directory, it falls back to a plain file path. The sorted list is cached in sortedAllFiles after
 * the first successful scan, and every public method reads through it, so set the converter and
 * comparator before that scan because the cached order is not recomputed.
 */
package com.dorsara.dbschema.handler;

import com.dorsara.dbschema.config.ConfigInfo;
import com.dorsara.dbschema.util.FileUtils;
import com.dorsara.dbschema.util.GlobalUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 依据sql文件名的后缀排序
 * :最后一个_ 后面的字符串 (xx_xxx_xx_1)
 */
public class DefaultSqlVersionHandlerImpl implements SqlVersionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultSqlVersionHandlerImpl.class);
    private String versionSeparator = "_";
    /**
     * A numbered SQL file: digits directly before ".sql", after a "_" or as the whole name, with
     * no digit earlier in the name. "v_3.sql" passes; "v2_3.sql" and "v3.sql" do not.
     */
    private static final String NUMBERED_SQL_FILE = "(\\D*_)?\\d+\\.sql";
    /**
     * Takes the text between the last separator and the last dot: "v_3.sql" gives "3", and
     * "3.sql", with no "_", also gives "3" because lastIndexOf returns -1 and the start becomes 0.
     */
    private Function<String, String> sqlFileVersionConverter
            = fileName -> fileName.substring(fileName.lastIndexOf(versionSeparator) + 1, fileName.lastIndexOf("."));
    /**
     * Compares versions as integers, so "v_10.sql" sorts after "v_9.sql", where string order would
     * put it first; a version that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    private Comparator<File> sqlFileComparator
            = (a, b) -> Integer.valueOf(sqlFileVersionConverter.apply(a.getName()))
            .compareTo(Integer.valueOf(sqlFileVersionConverter.apply(b.getName())));
    /**
     * Same integer order for bare version strings, used by getSortSqlFileAfter, so its
     * startVersion must also parse as an integer.
     */
    private Comparator<String> sqlVersionComparator
            = (a, b) -> Integer.valueOf(a).compareTo(Integer.valueOf(b));

    /**
     * Null until a scan succeeds; empty results are returned without being stored here, so a later
     * call scans again.
     */
    private List<File> sortedAllFiles;

    public void setSqlFileVersionConverter(Function<String, String> sqlFileVersionConverter) {
        this.sqlFileVersionConverter = sqlFileVersionConverter;
    }

    public void setSqlFileComparator(Comparator<File> sqlFileComparator) {
        this.sqlFileComparator = sqlFileComparator;
    }

    /**
     * The last file in ascending order holds the highest version; with no files the result is an
     * empty string.
     */
    @Override
    public String getCurrentVersion() {
        List<File> fileNames = getSortSqlFiles();
        if (fileNames.isEmpty()) {
            return "";
        }
        return sqlFileVersionConverter.apply(fileNames.get(fileNames.size() - 1).getName());
    }

    private List<File> getSortSqlFiles() {
        if (sortedAllFiles != null) {
            return sortedAllFiles;
        }
        Enumeration<URL> resources = null;
        try {
            resources = DefaultSqlVersionHandlerImpl.class.getClassLoader().getResources(ConfigInfo.getSqlDir());
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return Collections.EMPTY_LIST;
        }
        URL resource = null;
        // Only the first class path match is used; a second one is logged and ignored.
        if (resources.hasMoreElements()) {
            resource = resources.nextElement();
        }
        if (resources.hasMoreElements()) {
            LOG.warn("no unique sqls dir,{},{}", resource, resources.nextElement());
        }

        List<File> sqlFileList = null;

        if (resource == null) {
            // A relative path here resolves against the process working directory.
            File sqlDir = new File(ConfigInfo.getSqlDir());
            if (!sqlDir.exists()) {
                return Collections.EMPTY_LIST;
            }
            sqlFileList = Arrays.asList(sqlDir.listFiles((dir, name) ->
                    //sql文件以数值结尾
                    name.endsWith(".sql") && name.matches(NUMBERED_SQL_FILE)));
        } else {
            LOG.info("sql dir resource:{}", resource.getFile());
            String dirFile = null;
            try {
                // Decodes escapes such as %20 in the URL path so it can be opened as a file name.
                dirFile = URLDecoder.decode(resource.getFile(), Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                LOG.error(e.getMessage());
                dirFile = resource.getFile();
            }

            //  本地工程
            if ("file".equals(resource.getProtocol())) {
                File sqlDir = new File(dirFile);
                sqlFileList = Arrays.asList(sqlDir.listFiles((dir, name) ->
                        //sql文件以数值结尾
                        name.endsWith(".sql") && name.matches(NUMBERED_SQL_FILE)));
                //  打包成jar部署
            } else if ("jar".equals(resource.getProtocol())) {
                // For a jar URL the decoded path still holds its "file:" prefix and "!" markers,
                // which getJarSqlFiles parses.
                sqlFileList = getJarSqlFiles(dirFile);
            } else {
                return Collections.EMPTY_LIST;
            }
        }
        //升序
        Collections.sort(sqlFileList, sqlFileComparator);
        sortedAllFiles = sqlFileList;
        return sqlFileList;
    }

    private List<File> getJarSqlFiles(String dirFile) {
        List<File> sqlFileList = new ArrayList<>();
        // For a dirFile of "file:/app/a.jar!/BOOT-INF/classes!/sqls", jarPath becomes "/app/a.jar"
        // and jarDir becomes "BOOT-INF/classes/sqls".
        LOG.info("sql dir:" + dirFile);
        //取出sql dir文件的jar名称
        String jarPath = dirFile.substring(dirFile.indexOf("file:") + 5, dirFile.indexOf("!"));
        // The dir's path inside the jar, with any prefix before it, such as "BOOT-INF/classes!/"
        String jarDir = new File(dirFile.substring(dirFile.indexOf("!") + 2).replace("!/", "/")).getPath();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jarPath);


            Enumeration<JarEntry> entries = jarFile.entries();//获得jar文件列表
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                File entryFile = new File(jarEntry.getName());
                // An entry's parent path is compared with the dir's whole path in the jar. As in the
                // directory branch, only numbered ".sql" files are taken.
                if (Objects.equals(entryFile.getParent(), jarDir) && entryFile.getName().matches(NUMBERED_SQL_FILE)) {
                    InputStream is = jarFile.getInputStream(jarEntry);
                    // Matching entries are copied out under the temp dir, keeping their path in
                    // the jar, because callers get File objects to read; deleteOnExit removes each
                    // copy when the JVM ends.
                    File file = new File(GlobalUtils.TMPDIR, jarEntry.getName());

                    FileUtils.copyInputStreamToFile(is, file);

                    file.deleteOnExit();

                    sqlFileList.add(file);
                }
            }
        } catch (IOException e) {
            // An IO error fails the build, so that no file is skipped without notice.
            throw new UncheckedIOException(e);
        } finally {
            // Closes the jar whether the loop finished or threw.
            FileUtils.closeQuietly(jarFile);
        }
        return sqlFileList;
    }

    @Override
    public List<File> getSortSqlFileAfter(String startVersion) {
        // Keeps files whose version is strictly greater than startVersion, in the cached ascending
        // order: with versions 1, 2, 3 and startVersion "2" only the file for 3 is returned, while
        // a null or empty startVersion returns every file.
        return getSortSqlFiles().stream().filter(file -> {
            if (startVersion == null || startVersion.isEmpty()) {
                return true;
            }
            String fileVersion = sqlFileVersionConverter.apply(file.getName());
            return sqlVersionComparator.compare(fileVersion, startVersion) > 0;
        }).collect(Collectors.toList());
    }

    @Override
    public String getFileVersion(File file) {
        return sqlFileVersionConverter.apply(file.getName());
    }

    @Override
    public File findSqlFileByVersion(String version) {
        List<File> sortSqlFiles = getSortSqlFiles();
        Iterator<File> iterator = sortSqlFiles.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            String fileVersion = sqlFileVersionConverter.apply(file.getName());
            // Matches the version text exactly, not by integer value: a file "v_03.sql" has
            // version "03", so asking for "3" returns null though the comparators treat the two as
            // equal.
            if (Objects.equals(fileVersion, version)) {
                return file;
            }
        }
        return null;
    }
}
