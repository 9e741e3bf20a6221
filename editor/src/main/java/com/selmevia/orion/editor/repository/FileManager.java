/*
 * Places a collection's received files under the files folder FileRepository gives for it,
 * optionally in a sub folder. Every name passes through FileRepository.safe, so paths cannot leave
 * that folder.
 */
package com.selmevia.orion.editor.repository;

import com.selmevia.inscribe.domain.LunaCollectionId;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps a collection's received files (data files, supplemental files) in its files folder of the
 * repository, optionally in a sub folder.
 */
public class FileManager {

    private final FileRepository repository;

    public FileManager(FileRepository repository) {
        this.repository = repository;
    }

    private File folder(LunaCollectionId lcid, String subFolder) {
        File dir = repository.getFilesDir(lcid);
        // A null sub folder means the files folder itself. A sub folder such as "a/b" or ".x" is
        // rejected by safe.
        return subFolder == null ? dir : new File(dir, FileRepository.safe(subFolder));
    }

    /** Moves the file into the collection's files folder, replacing a file of the same name. */
    public void saveFile(LunaCollectionId lcid, File file) throws IOException {
        // The folder is created before the name is checked, so a rejected name can still leave an
        // empty folder. The file is moved, not copied, so it is gone from its old path afterwards.
        File dir = folder(lcid, null);
        dir.mkdirs();
        Files.move(file.toPath(), new File(dir, FileRepository.safe(file.getName())).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    public String getFullPath(LunaCollectionId lcid, String fileName, String subFolder) {
        // Only builds the path; it does not check that the file or folder exists.
        return new File(folder(lcid, subFolder), FileRepository.safe(fileName)).getAbsolutePath();
    }
}
