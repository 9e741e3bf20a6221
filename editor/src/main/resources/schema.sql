-- Editor tables in the shared database (run at start; repeatable).

-- Collections; unique id 0 is the default media collection.
CREATE TABLE IF NOT EXISTS COLLECTIONS (
    uniqueId INT PRIMARY KEY,
    collectionId VARCHAR(255) NOT NULL UNIQUE,
    name VARCHAR(255),
    owner VARCHAR(255),
    templateName VARCHAR(255),
    repositoryBasePath VARCHAR(1024),
    spsBaseUrl VARCHAR(1024),
    cloudStorage VARCHAR(255),
    sortFields VARCHAR(1024),
    thumbFields VARCHAR(1024)
);
INSERT IGNORE INTO COLLECTIONS (uniqueId, collectionId, name, owner) VALUES (0, 'DEFAULT~0~0', 'My Media', 'admin');

-- Image server paths of a collection per resolution (a null format or media type 0 = any).
CREATE TABLE IF NOT EXISTS COLLECTION_SPS (
    id INT AUTO_INCREMENT PRIMARY KEY,
    uniqueId INT NOT NULL,
    spsNum INT NOT NULL,
    format VARCHAR(32),
    mediaType INT NOT NULL DEFAULT 0,
    resolution INT NOT NULL,
    url VARCHAR(1024),
    INDEX (uniqueId)
);
INSERT IGNORE INTO COLLECTION_SPS (id, uniqueId, spsNum, resolution, url) VALUES
    (1, 0, 1, 0, 'Size0'), (2, 0, 1, 1, 'Size1'), (3, 0, 1, 2, 'Size2'), (4, 0, 1, 3, 'Size3'), (5, 0, 1, 4, 'Size4');

-- Batches (type 0 media, 1 book, 2 authority) and their elements (uploaded files).
CREATE TABLE IF NOT EXISTS MEDIA_BATCHES (
    batchId BIGINT AUTO_INCREMENT PRIMARY KEY,
    uniqueId INT NOT NULL,
    batchName VARCHAR(255),
    batchStatus INT NOT NULL DEFAULT 0,
    batchType INT NOT NULL DEFAULT 0,
    authorityName VARCHAR(255),
    resolutionProfileId INT NOT NULL DEFAULT 0,
    lps VARCHAR(255),
    mappingFieldId INT NOT NULL DEFAULT 0,
    urlPrefix VARCHAR(1024),
    userId BIGINT NOT NULL,
    created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (uniqueId, userId)
);
CREATE TABLE IF NOT EXISTS MEDIA_BATCH_ELEMENTS (
    batchElementId BIGINT AUTO_INCREMENT PRIMARY KEY,
    batchId BIGINT NOT NULL,
    parentElementId BIGINT NOT NULL DEFAULT 0,
    mediaId BIGINT NOT NULL DEFAULT 0,
    userId BIGINT NOT NULL DEFAULT 0,
    srcFilePath VARCHAR(1024),
    srcFileName VARCHAR(255),
    elementType VARCHAR(16) NOT NULL DEFAULT 'SOURCE',
    elementStatus INT NOT NULL DEFAULT 0,
    processedTime BIGINT NOT NULL DEFAULT 0,
    crc32c VARCHAR(32),
    googleCloudUploadTime BIGINT NOT NULL DEFAULT 0,
    googleCloudLastCheckTime BIGINT NOT NULL DEFAULT 0,
    googleCloudStatus INT NOT NULL DEFAULT 0,
    INDEX (batchId)
);

-- Media rows and their resolution files.
CREATE TABLE IF NOT EXISTS MEDIA (
    mediaId BIGINT AUTO_INCREMENT PRIMARY KEY,
    collectionId VARCHAR(255) NOT NULL,
    batchId BIGINT NOT NULL DEFAULT 0,
    mediaType INT NOT NULL DEFAULT 0,
    lps VARCHAR(255),
    fileName VARCHAR(255),
    sourceFileName VARCHAR(255),
    status SMALLINT NOT NULL DEFAULT 0,
    restricted BIT NOT NULL DEFAULT 0,
    INDEX (batchId)
);
CREATE TABLE IF NOT EXISTS MEDIA_RESOLUTIONS (
    mediaId BIGINT NOT NULL,
    resolution INT NOT NULL,
    spsNum INT NOT NULL DEFAULT 0,
    fileName VARCHAR(255),
    format VARCHAR(32),
    width INT NOT NULL DEFAULT 0,
    height INT NOT NULL DEFAULT 0,
    url VARCHAR(1024),
    PRIMARY KEY (mediaId, resolution)
);

-- Restriction of a batch's media.
CREATE TABLE IF NOT EXISTS BATCH_RESTRICTIONS (
    batchId BIGINT PRIMARY KEY,
    restricted BIT NOT NULL DEFAULT 0,
    releaseTime BIGINT NOT NULL DEFAULT 0,
    allowedCredentials VARCHAR(1024)
);

-- Import status of the data files of a batch.
CREATE TABLE IF NOT EXISTS FILE_IMPORT_STATUS (
    batchId BIGINT NOT NULL,
    fileName VARCHAR(255) NOT NULL,
    status INT NOT NULL,
    recordCount INT NOT NULL DEFAULT 0,
    message VARCHAR(1024),
    updated BIGINT NOT NULL,
    PRIMARY KEY (batchId, fileName)
);

-- Publishing activities.
CREATE TABLE IF NOT EXISTS PUBLISH_LOG (
    id INT AUTO_INCREMENT PRIMARY KEY,
    collectionId VARCHAR(255),
    entityId VARCHAR(255),
    status VARCHAR(32),
    message VARCHAR(1024),
    created BIGINT NOT NULL
);

-- OAuth consumers (developer apps) registered by editor users.
CREATE TABLE IF NOT EXISTS OAUTH_CONSUMERS (
    consumerId INT AUTO_INCREMENT PRIMARY KEY,
    consumerName VARCHAR(255) NOT NULL,
    consumerKey VARCHAR(64) NOT NULL UNIQUE,
    consumerSecret VARCHAR(64) NOT NULL,
    callbackURL VARCHAR(1024),
    description VARCHAR(1024),
    createdTimeStamp BIGINT,
    userId INT,
    INDEX (userId)
);
