// Stand-in for the Cosmic platform's custom control metadata event (kd.bos.form.events.LoadCustomControlMetasArgs).
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
