/*
 * load reads the file into a new list, one entry per non-empty line. After that, each change
 * through add, addAll, remove(Object) or clear rewrites the whole file from memory. Other ways of
 * changing the list, such as set or remove by index, are not overridden and do not write the file.
 */
package com.samsung.android.scloud.backup.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of strings kept in a file under getFilesDir(), one per line, written on every change,
 * so that it outlives the process.
 */
public class FileSavedList extends ArrayList<String> {
    private static final String TAG = "FileSavedList";

    private final File mFile;

    private FileSavedList(File file) {
        mFile = file;
    }

    public static List<String> load(Context context, String name) {
        FileSavedList list = new FileSavedList(new File(context.getFilesDir(), name));
        if (list.mFile.exists()) {
            try {
                for (String line : Files.readAllLines(list.mFile.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) {
                        // Calls super.add so that loading does not rewrite the file once for every
                        // line.
                        list.addLoaded(line);
                    }
                }
            } catch (IOException e) {
                // A read failure is logged and the list comes back empty, because readAllLines
                // throws before any line is added.
                LOG.e(TAG, "load failed : " + name, e);
            }
        }
        return list;
    }

    private void addLoaded(String line) {
        super.add(line);
    }

    private void save() {
        StringBuilder text = new StringBuilder();
        for (String line : this) {
            text.append(line).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(mFile, false)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged. The change stays in memory but may be missing from
            // the file.
            LOG.e(TAG, "save failed : " + mFile, e);
        }
    }

    @Override
    public boolean add(String s) {
        super.add(s);
        save();
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends String> c) {
        boolean changed = super.addAll(c);
        save();
        return changed;
    }

    @Override
    public boolean remove(Object o) {
        boolean changed = super.remove(o);
        save();
        return changed;
    }

    @Override
    public void clear() {
        super.clear();
        save();
    }
}
