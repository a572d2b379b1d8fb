-- The schema of src/main/assets/db.sqlite, which Database copies into the files dir on first use.
-- Made with: sqlite3 src/main/assets/db.sqlite < src/main/db/schema.sql (python3's sqlite3 module does the same).
-- Column types are only VARCHAR, TEXT, INTEGER or DOUBLE: Database.query reads those names.

CREATE TABLE _categories (
    cat_id INTEGER PRIMARY KEY,
    cat_name VARCHAR,
    cat_url_title VARCHAR,
    group_id INTEGER,
    parent_id INTEGER,
    cat_order INTEGER,
    cat_description TEXT
);

CREATE TABLE _category_posts (
    entry_id INTEGER,
    cat_id INTEGER,
    channel VARCHAR
);

-- content channel filled by the sync: a text field, an image field, a relationship field and a grid field
CREATE TABLE activities (
    entry_id INTEGER PRIMARY KEY,
    entry_date INTEGER,
    edit_date INTEGER,
    title VARCHAR,
    url_title VARCHAR,
    status VARCHAR DEFAULT 'open',
    description TEXT,
    image VARCHAR,
    related TEXT
);

CREATE TABLE activities_rel_related (
    parent_id INTEGER,
    child_id INTEGER
);

CREATE TABLE activities_grid_steps (
    entry_id INTEGER,
    row_id INTEGER,
    step_text TEXT
);

CREATE TABLE activities_grid_steps_rel_see_also (
    parent_id INTEGER,
    row_id INTEGER,
    child_id INTEGER
);

-- local channel the page adds to, edits and deletes
CREATE TABLE profiles (
    entry_id INTEGER PRIMARY KEY,
    entry_date INTEGER,
    edit_date INTEGER,
    status VARCHAR DEFAULT 'open',
    name VARCHAR,
    photo VARCHAR,
    photo_thumb VARCHAR,
    photo_orientation VARCHAR
);
