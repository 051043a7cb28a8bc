import com.dorsara.dbschema.DbSchema;

/**
 * Brings the database named by the RDS_* settings up to the newest file of SQL_DIR, then prints
 * the state of the version table. The README gives the command.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DbSchema.startup();
        System.out.println(DbSchema.showLog());
    }
}
