// Stand-in for the Cosmic platform's page cache (kd.bos.form.IPageCache).
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
