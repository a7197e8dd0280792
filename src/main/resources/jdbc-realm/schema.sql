-- Tables of the JAAS realm "jdbc" on PostgreSQL and MariaDB. A group's roles are kept under the user name '_g_:<group>'.
CREATE TABLE IF NOT EXISTS jaas_users (
    username VARCHAR(255) PRIMARY KEY,
    password VARCHAR(255) NOT NULL,
    firstname VARCHAR(255),
    lastname VARCHAR(255),
    email VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS jaas_user_roles (
    username VARCHAR(255) NOT NULL,
    role VARCHAR(255) NOT NULL,
    PRIMARY KEY (username, role)
);
CREATE TABLE IF NOT EXISTS jaas_user_groups (
    username VARCHAR(255) NOT NULL,
    groupname VARCHAR(255) NOT NULL,
    PRIMARY KEY (username, groupname)
);
