package com.dorsara.dbschema;

import com.dorsara.dbschema.handler.DefaultSqlVersionHandlerImpl;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An application's own handler, named by a setting: only the files whose names begin with keep_
 * run.
 */
public class KeepFilesHandler extends DefaultSqlVersionHandlerImpl {

    @Override
    public List<File> getSortSqlFileAfter(String version) {
        return super.getSortSqlFileAfter(version).stream()
                .filter(file -> file.getName().startsWith("keep_")).collect(Collectors.toList());
    }
}
