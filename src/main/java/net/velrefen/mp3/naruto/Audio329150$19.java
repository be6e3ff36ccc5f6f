package net.velrefen.mp3.naruto;

import android.widget.Toast;

final class Audio329150$19
  implements Runnable
{
  final Audio329150 this$0;

  Audio329150$19(Audio329150 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
