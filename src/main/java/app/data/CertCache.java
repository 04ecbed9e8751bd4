/*
 * Stores certificate records, parsed from space-separated lines, in the encrypted alleEn2.db
 * through a singleton greenDAO session. Each line holds the domain, file path, md5, start time and
 * end time, in that order. save inserts a line or, when the same domain and md5 are already
 * stored, refreshes the stored row through updateFromLine. Lookups fall back from the full domain
 * to its parent domain, which is the part after the first dot.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.schema.CertSetDao;

import app.model.CertItem;
import app.model.DaoMaster;
import app.util.DateTools;
import app.security.CipherHelper;
import app.security.Prefs;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.QueryBuilder;

public class CertCache {
    private final CertSetDao dao;

    private static CertCache instance;
    private CertCache(Context context) {
            Prefs prefs = new Prefs(context);
            CipherHelper cipher = new CipherHelper(context, prefs);
            String key = cipher.decrypt(prefs.getKey());
            DatabaseOpenHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
            DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(key));
            dao = master.newSession().getCertSetDao();
        }

    public static CertCache getInstance(Context context) {
        if (instance == null) {
            instance = new CertCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A line for any domain other than domain itself or its parent is ignored: with domain
     * mail.school.edu, a line starting with school.edu is accepted. The line needs at least five
     * fields, or the array access fails.
     */
    public void save(String cert, String domain) {
        List<CertItem> value = new ArrayList<>();
        String[] certPair = cert.split(" ");
        // With no dot, indexOf gives -1, so the parent domain is the whole string.
        String ssl_domain = domain.substring(domain.indexOf(".") + 1);

        if (!certPair[0].equals(domain) && !certPair[0].equals(ssl_domain))
            return;

        List<CertItem> items = findByDomainAndMd5(certPair[0], certPair[2]);
        if(items.size() > 0){
            updateFromLine(cert);
        }else {
            value.add(new CertItem(null, certPair[0], certPair[1], certPair[2], certPair[3], certPair[4], DateTools.currentTimestamp(17)));
            dao.insertInTx(value);
        }
    }

    public void delete(CertItem cs) {

        QueryBuilder<CertItem> qb = dao.queryBuilder();

        qb.where(CertSetDao.Properties.Id.eq(cs.getId()));
        List<CertItem> list = qb.list();
        // Deletes by the primary key of cs, so only that stored row is removed.
        dao.deleteInTx(list);
    }

    public List<CertItem> findByDomain(String domain) {
        QueryBuilder<CertItem> qb = dao.queryBuilder();

        // LIKE is used, so % or _ in domain act as wildcards. The parent-domain query runs only
        // when the full domain finds nothing.
        qb.where(CertSetDao.Properties.Domain.like(domain));
        List<CertItem> name_list = qb.list();

        if(name_list.size() >= 1)
            return name_list;

        String ssl_domain = domain.substring(domain.indexOf(".") + 1);

        QueryBuilder<CertItem> qb2 = dao.queryBuilder();
        qb2.where(CertSetDao.Properties.Domain.like(ssl_domain));
        return qb2.list();
    }

    /**
     * The md5 is checked in both queries, including the fallback on the parent domain.
     */
    public List<CertItem> findByDomainAndMd5(String domain, String md5){
        QueryBuilder<CertItem> qb = dao.queryBuilder();

        qb.where(CertSetDao.Properties.Domain.like(domain),CertSetDao.Properties.Md5.eq(md5));
        List<CertItem> name_list = qb.list();

        if(name_list.size() >= 1)
            return name_list;

        String ssl_domain = domain.substring(domain.indexOf(".") + 1);

        QueryBuilder<CertItem> qb2 = dao.queryBuilder();
        qb2.where(CertSetDao.Properties.Domain.like(ssl_domain),CertSetDao.Properties.Md5.eq(md5));
        return qb2.list();
    }

    public void updateFromLine(String line) {

        String[] certPair = line.split(" ");
        List<CertItem> list = findByDomainAndMd5(certPair[0], certPair[2]);
        for (int i = 0; i < list.size(); i++) {
            CertItem obj = list.get(i);
            obj.setDomain(certPair[0]);
            obj.setFilePath(certPair[1]);
            obj.setMd5(certPair[2]);
            obj.setStime(certPair[3]);
            obj.setEtime(certPair[4]);
            // Modtime is reset to the current timestamp on every refresh, and the other fields
            // take the line's values.
            obj.setModtime(DateTools.currentTimestamp(17));

            dao.update(obj);
        }
    }

}
