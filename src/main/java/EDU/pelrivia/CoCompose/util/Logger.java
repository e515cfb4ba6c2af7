package EDU.pelrivia.CoCompose.util;

/**
Defines a common interface for any object interested in
getting feedback from another object. It explicitly
does not define the semantics of a message. Nor does it
prescribe the underlying implementation, like a synchronous
streamer. Instead, the only common thing every implementation
has to be able to do with the provided String is to write it somewhere.
*/
public interface Logger
{
   /**
   Essentially, this method must print/display/store the
   provided message. The way the message is encoded and
   even the way it is logged or presented to the user is not
   determined: a Logger may e.g. flush its messages
   immediately, or collect them for some time (i.e. buffering).
   @param message Message to be logged.
   */
   public void
   log(String message);

   /**
   Expresses the increase in severity of the information
   operation that requested the Logger to log a message.
   (Or any other notion) Also without any real semantics, this
   method can be used to steer the outputs of a Logger.
   */
   public void
   incLogLevel();

   /**
   Expresses the decrease in severity of the information
   operation that requested the Logger to log a message.
   (Or any other notion) Also without any real semantics, this
   method can be used to steer the outputs of a Logger.
   */
   public void
   decLogLevel();
}
