-- Authority of the services, read by AuthorityCheckHelper in database activitidb:
-- user_names holds the groups (or user names) allowed to call service_name, separated by ';'.
CREATE SCHEMA IF NOT EXISTS container;
CREATE TABLE IF NOT EXISTS container.auth_info (
    service_name VARCHAR(255) PRIMARY KEY,
    user_names   VARCHAR(4000)
);
