-- Webadmin tables (run at every start; statements must stay repeatable).

CREATE TABLE IF NOT EXISTS USERS (
    id INT AUTO_INCREMENT PRIMARY KEY,
    credentialsId INT,
    username VARCHAR(255) NOT NULL UNIQUE,
    password VARCHAR(255),
    firstName VARCHAR(255),
    lastName VARCHAR(255),
    email VARCHAR(255),
    defaultPageSize INT,
    defaultThumbnailSize INT,
    defaultGroupId INT,
    defaultPresentationId INT,
    minimalClientSide BIT,
    enabled BIT,
    domainAuthenticationRequired BIT,
    displayHelpfulTips VARCHAR(255),
    authenticatorType VARCHAR(255),
    superAdmin INT
);

CREATE TABLE IF NOT EXISTS CREDENTIALS (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255),
    exportAllowed BIT,
    useAsDefault BIT,
    publicContentAllowed BIT,
    uploadAllowed BIT,
    facetsRestricted BIT,
    fullyRestricted BIT,
    supportedUploadFormats VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS CredentialRoles (
    id INT AUTO_INCREMENT PRIMARY KEY,
    credentialsId INT,
    roleName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS RolePermission (
    roleName VARCHAR(255) NOT NULL,
    permission VARCHAR(255) NOT NULL,
    defaultRole BIT NOT NULL DEFAULT 0,
    PRIMARY KEY (roleName, permission)
);

-- Seed: the Administrator credential, its permission, the super-admin `admin` and the realm's own
-- account `SYSTEM` (passwords are PasswordEncryptUtils digests; the plain ones are in the README).
INSERT IGNORE INTO CREDENTIALS (id, name, description, exportAllowed, useAsDefault, publicContentAllowed,
        uploadAllowed, facetsRestricted, fullyRestricted, supportedUploadFormats)
    VALUES (1, 'Administrator', 'Administrators', 1, 0, 1, 1, 0, 0,
        'pdf;jpg;png;gif;tiff;tif;bmp;jpeg;mp3;m4v;f4v;mov;mp4;flv;jp2');

INSERT IGNORE INTO RolePermission (roleName, permission, defaultRole) VALUES ('Administrator', 'LUNA_Administrator', 0);

INSERT IGNORE INTO USERS (credentialsId, username, password, firstName, lastName, email, defaultPageSize,
        defaultThumbnailSize, defaultGroupId, defaultPresentationId, minimalClientSide, enabled,
        domainAuthenticationRequired, displayHelpfulTips, authenticatorType, superAdmin)
    VALUES (1, 'admin', 'daf153b6353b19a9f426ed6d5b7a25c1d29d9598515031bf571c799d05c37214', 'Site', 'Administrator',
        NULL, 0, 1, 0, 0, 1, 1, 0, '00000000000000000000000000', '', 1);

INSERT IGNORE INTO USERS (credentialsId, username, password, firstName, lastName, email, defaultPageSize,
        defaultThumbnailSize, defaultGroupId, defaultPresentationId, minimalClientSide, enabled,
        domainAuthenticationRequired, displayHelpfulTips, authenticatorType, superAdmin)
    VALUES (1, 'SYSTEM', '720a02cb8981567aa7ae48c6d2e9cdee20699a17b510c966f861fadeeff3a6df', 'System', 'Account',
        NULL, 0, 1, 0, 0, 1, 1, 0, '00000000000000000000000000', '', 0);

-- Collections, credential-collection maps, media groups, media field standards
-- Media collections are given as rows here (uniqueCollectionId, institutionId and collectionId are part
-- of the entity's key, so they are never null).
CREATE TABLE IF NOT EXISTS MEDIACOLLECTIONS (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    serverId INT,
    uniqueCollectionId VARCHAR(255) NOT NULL DEFAULT '',
    institutionId VARCHAR(255) NOT NULL DEFAULT '',
    vcid VARCHAR(255),
    standardName VARCHAR(255),
    collectionName VARCHAR(255),
    userId INT,
    userName VARCHAR(255),
    collectionId INT NOT NULL DEFAULT 0,
    groupName VARCHAR(255),
    groupKeyCode VARCHAR(255),
    groupProfileId INT,
    sessionCodeKey VARCHAR(255),
    sessionGroupName VARCHAR(255),
    serverAddress VARCHAR(255),
    serverPort INT,
    virtualCollection BIT,
    languageCode VARCHAR(16),
    countryCode VARCHAR(16),
    copyrightStatement TEXT,
    medeEnabled BIT,
    type INT,
    abbreviatedName VARCHAR(255),
    sortOrder INT,
    publicCollection BIT,
    userCollection INT,
    profileId INT,
    totalMediaCount INT,
    collectionType VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS SHAREDMEDIACOLLECTIONS LIKE MEDIACOLLECTIONS;

CREATE TABLE IF NOT EXISTS CREDENTIALCOLLECTIONMAP (
    credentialsId INT NOT NULL,
    collectionId VARCHAR(255) NOT NULL,
    role VARCHAR(255),
    maxViewableResolution INT,
    maxExportResolution INT,
    PRIMARY KEY (credentialsId, collectionId)
);

CREATE TABLE IF NOT EXISTS MEDIAGROUPS (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userId INT,
    displayName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS MEDIAFIELDSTANDARDS (
    standardId INT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS MEDIASTANDARDFIELDS (
    standardFieldId INT AUTO_INCREMENT PRIMARY KEY,
    standardFieldName VARCHAR(255),
    standardFieldDisplayOrder INT,
    standardId INT
);
