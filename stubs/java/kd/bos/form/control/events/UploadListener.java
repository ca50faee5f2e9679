// Stand-in for the Cosmic platform's upload listener (kd.bos.form.control.events.UploadListener).
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);
}
